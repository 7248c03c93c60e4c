package com.evnetra.drivin.app.model;

/**
 * An address as planned in a scenario for a vehicle, with its ETA and the driver's comment.
 */
public class AddressScenario {
    private int mAddressScenarioId;
    private int mVehicle;
    private int mScenario;
    private int mAddress;
    private String mETA;
    private String mComment;

    public void setAddressScenarioId(int addressScenarioId) {
        mAddressScenarioId = addressScenarioId;
    }

    public void setVehicle(int vehicle) {
        mVehicle = vehicle;
    }

    public void setSecenario(int scenario) {
        mScenario = scenario;
    }

    public void setAddress(int address) {
        mAddress = address;
    }

    public void setETA(String eta) {
        mETA = eta;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
