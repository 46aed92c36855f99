package com.talvatra.mc17101.command;

/** /setleavemsg: sets or resets a custom leave message (see {@link CommandConnectionMessage}). */
public final class CommandSetLeaveMsg extends CommandConnectionMessage {

    public CommandSetLeaveMsg() {
        super(false);
    }

    @Override
    public String func_71517_b() {
        return "setleavemsg";
    }
}
