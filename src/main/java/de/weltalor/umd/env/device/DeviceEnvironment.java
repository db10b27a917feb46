package de.weltalor.umd.env.device;

/**
 * What the screens ask about the phone itself.
 */
public interface DeviceEnvironment {

    /**
     * @return true when the phone has slots for more than one SIM card.
     */
    boolean isDualSim();
}
