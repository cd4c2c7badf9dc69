package com.garveria.zueiras.model;

import java.util.List;

/**
 * The sections of an app.
 */
public class SectionResult {

    private List<Section> sections;

    public List<Section> getSections() {
        return sections;
    }
}
