package uk.co.beldevex.corelightdesk.bt.ble.misc;

import java.util.UUID;

public class BleDefinedUUIDs {

    public static class Service {
        /**
         * The virtual serial port (VSP) service.
         */
        public static final UUID VSP = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    }

    public static class Characteristic {
        /**
         * Device to app, notify.
         */
        public static final UUID VSP_TX = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
        /**
         * App to device, write.
         */
        public static final UUID VSP_RX = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
        /**
         * Notify; bit 0 of its value is set while the device's buffer has space.
         */
        public static final UUID VSP_MODEM_OUT = UUID.fromString("569a2002-b87f-490c-92cb-11ba5ea5167c");
    }

    public static class Descriptor {
        public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
