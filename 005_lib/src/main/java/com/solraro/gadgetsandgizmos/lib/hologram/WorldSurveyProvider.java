/*
 * Lets a type expose a world survey, with its data map available through surveyData.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import java.util.Map;

/**
 * Supplies a world survey.
 */
public interface WorldSurveyProvider {
    WorldSurvey survey();

    /**
     * Returns the data map of the current survey.
     */
    default Map<String, Object> surveyData() {
        return survey().data();
    }
}
