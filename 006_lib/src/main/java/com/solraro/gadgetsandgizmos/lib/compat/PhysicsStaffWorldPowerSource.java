package com.solraro.gadgetsandgizmos.lib.compat;

import java.util.UUID;

/** A power source tied to a Physics Staff id. */
public interface PhysicsStaffWorldPowerSource {
  /**
   * The registry ignores sources that return null here.
   */
  UUID physicsStaffId();

  Status physicsStaffPowerStatus();

  boolean consumePhysicsStaffPower(int amount);

  enum Status {
    AVAILABLE,
    STARTING,
    UNAVAILABLE
  }
}
