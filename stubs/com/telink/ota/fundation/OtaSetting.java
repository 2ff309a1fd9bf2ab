// Stand-in for the Telink OTA library's OtaSetting (library not served): what Device.startOta
// sends and where. A null service or characteristic means the OTA ones of OtaProfile.
package com.telink.ota.fundation;

import java.util.UUID;

public class OtaSetting {

    private UUID serviceUUID;
    private UUID characteristicUUID;
    private byte[] firmwareData;
    private int readInterval;

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public void setCharacteristicUUID(UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }

    public int getReadInterval() {
        return readInterval;
    }

    /**
     * After every readInterval data packets the OTA characteristic is read, and sending goes on
     * only when the device has answered (flow control); 0 or less never reads.
     */
    public void setReadInterval(int readInterval) {
        this.readInterval = readInterval;
    }
}
