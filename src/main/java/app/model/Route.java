/*
 * Plain data holder for one saved search row: id, stations and strip color.
 */
package app.model;

public class Route {
    public long searchId;
    public String fromStation;
    public String toStation;
    public int color;

}
