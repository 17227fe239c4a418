/*
 * Plain data holder for one train passage shown in a list row.
 */
package app.model;

import java.util.Date;

public class Train {
    public String destination;
    public String mission;
    public String status;
    public String line;
    public Date passageTime;
}
