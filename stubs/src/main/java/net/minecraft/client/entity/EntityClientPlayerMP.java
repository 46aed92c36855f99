// Stand-in for Minecraft 1.7.10: net.minecraft.client.entity.EntityClientPlayerMP (no registry serves it); only what this mod uses.
package net.minecraft.client.entity;

public class EntityClientPlayerMP extends AbstractClientPlayer {
}
