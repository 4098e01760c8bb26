/*
 * Adds drive-log filter fields to BaseCriteria: cars, route text, a business flag and statuses.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DriveLogCriteria extends BaseCriteria implements Serializable {

    private static final long serialVersionUID = -1180425887836286221L;
    /**
     * Both lists start as empty ArrayLists, so their getters return non-null unless a setter was
     * given null.
     */
    private List<Car> cars = new ArrayList<Car>();
    private String routePurposeVisited;
    /**
     * A Boolean rather than a boolean, so it stays null until it is set.
     */
    private Boolean business;
    /**
     * Holds DriveLogStatus values and returns the live list, so changes made through the getter
     * change this object.
     */
    private List<DriveLogStatus> statuses = new ArrayList<DriveLogStatus>();

    public List<Car> getCars() {
        return cars;
    }

    public void setCars(List<Car> cars) {
        this.cars = cars;
    }

    public String getRoutePurposeVisited() {
        return routePurposeVisited;
    }

    public void setRoutePurposeVisited(String routePurposeVisited) {
        this.routePurposeVisited = routePurposeVisited;
    }

    public Boolean getBusiness() {
        return business;
    }

    public void setBusiness(Boolean business) {
        this.business = business;
    }

    public List<DriveLogStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<DriveLogStatus> statuses) {
        this.statuses = statuses;
    }

}
