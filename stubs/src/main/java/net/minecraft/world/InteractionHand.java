// Stand-in for the server's net.minecraft.world.InteractionHand, which NativeAccess loads by name.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
