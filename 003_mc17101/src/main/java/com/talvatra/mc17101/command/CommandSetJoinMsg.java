package com.talvatra.mc17101.command;

/** /setjoinmsg: sets or resets a custom join message (see {@link CommandConnectionMessage}). */
public final class CommandSetJoinMsg extends CommandConnectionMessage {

    public CommandSetJoinMsg() {
        super(true);
    }

    @Override
    public String func_71517_b() {
        return "setjoinmsg";
    }
}
