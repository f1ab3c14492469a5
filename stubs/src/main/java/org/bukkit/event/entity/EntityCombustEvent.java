// Stand-in for Paper's org.bukkit.event.entity.EntityCombustEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Unlike Bukkit, no burn duration is kept.
     */
    public EntityCombustEvent(Entity entity) { super(entity); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
