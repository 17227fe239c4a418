/*
 * Contract for fetching passages between two stations and reading the last error.
 */
package app.ui;

import app.xml.Passages;

public interface TrainSource {

    Passages fetchPassages(String from, String dest);

    String getError();
}
