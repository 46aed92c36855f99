// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAITasks (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import java.util.ArrayList;
import java.util.List;

public class EntityAITasks {
    public List field_75782_a = new ArrayList();

    public void func_75776_a(int priority, EntityAIBase task) {
        field_75782_a.add(new EntityAITaskEntry(priority, task));
    }

    public void func_85156_a(EntityAIBase task) {
    }

    public static class EntityAITaskEntry {
        public EntityAIBase field_75733_a;

        public EntityAITaskEntry(int priority, EntityAIBase task) {
            this.field_75733_a = task;
        }
    }
}
