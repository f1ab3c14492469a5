package dev.sellarex.internal.kyori.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * The type of a message.
 *
 * @deprecated scheduled for removal in 5.0.0
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public enum MessageType {
  /**
   * Normal chat messages, visible in the chat box.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  CHAT,

  /**
   * The other message type. Like CHAT, it is deprecated and scheduled for removal in 5.0.0.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  SYSTEM
}
