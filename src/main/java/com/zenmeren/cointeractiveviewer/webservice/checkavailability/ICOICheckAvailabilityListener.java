package com.zenmeren.cointeractiveviewer.webservice.checkavailability;

/**
 * Answers of the application availability check. A null message means the server sent none.
 */
public interface ICOICheckAvailabilityListener {

    void applicationCompletelyBlocked(String errorMessage);

    void applicationUpdatesBlocked(String errorMessage);

    void applicationAvailableWithLimitPublications(Integer limitPublications);
}
