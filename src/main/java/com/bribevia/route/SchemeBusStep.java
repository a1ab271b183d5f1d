/*
 * A BusStep copy that carries one selected flag for each leg kind: bus, walk, railway and taxi.
 * The constructor copies the four legs from the given step, and a null step gives an empty step.
 * Each flag starts false and changes only through its own setter. setTransferEnabled and
 * setCarSelected have empty bodies, so calls to them change no state.
 */
package com.bribevia.route;

import com.amap.api.services.route.BusStep;

public class SchemeBusStep extends BusStep {
    private boolean busSelected = false;
    private boolean walkSelected = false;
    private boolean railwaySelected = false;
    private boolean taxiSelected = false;

    public SchemeBusStep(BusStep busStep) {
        // With a null source all legs stay unset, and only the default flags remain.
        if (busStep != null) {
            setBusLine(busStep.getBusLine());
            setWalk(busStep.getWalk());
            setRailway(busStep.getRailway());
            setTaxi(busStep.getTaxi());
        }
    }

    public void setWalkSelected(boolean walkSelected) {
        this.walkSelected = walkSelected;
    }

    public boolean isWalkSelected() {
        return this.walkSelected;
    }

    public void setTransferEnabled(boolean transferEnabled) {
    }

    public boolean isRailwaySelected() {
        return this.railwaySelected;
    }

    public void setRailwaySelected(boolean railwaySelected) {
        this.railwaySelected = railwaySelected;
    }

    public boolean isTaxiSelected() {
        return this.taxiSelected;
    }

    public void setCarSelected(boolean carSelected) {
    }

    public boolean isBusSelected() {
        return this.busSelected;
    }

    public void setTaxiSelected(boolean taxiSelected) {
        this.taxiSelected = taxiSelected;
    }

    public void setBusSelected(boolean busSelected) {
        this.busSelected = busSelected;
    }
}
