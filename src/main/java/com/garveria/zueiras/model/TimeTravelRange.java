package com.garveria.zueiras.model;

/**
 * First and last day that time travel can show, both "dd-MM-yyyy".
 */
public class TimeTravelRange {

    private String start;
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
