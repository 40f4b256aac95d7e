package com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications;

import java.util.ArrayList;

/**
 * Answers of the CDS list of publications valid for the current user.
 */
public interface ICDSValidApplicationPublicationsListener {

    void validApplicationPublicationsRetrievedWithFullAccess(ArrayList<CDSValidApplicationPublicationInfo> validApplicationPublicationInfos,
                                                             boolean fullAccess);

    /**
     * The request could not be made or its answer could not be read.
     */
    void validApplicationPublicationsExceptionRetrieving(String errorMessage);

    /**
     * The CDS refused the request; the message is the server's, or null when it sent none.
     */
    void validApplicationPublicationsErrorRetrieving(String errorMessage);

    void validApplicationPublicationsCancelledLogin();
}
