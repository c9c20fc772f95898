package com.inet.helpdesk.core.model.dataimport;

import com.inet.annotations.JsonData;

/**
 * Definition for a schedule.
 */
@JsonData
public class DataImportSchedule {

    private MainTimeOption mainOption;

    private SubTimeOption subOption;

    /**
     * Defaults: import at hour 3, within a window from 0 to 24. No setter checks its range, so
     * out-of-range or reversed hours are stored unchanged.
     */
    private int hourOfDay = 3;

    private int startHour = 0;

    /**
     * An endHour of 24 with startHour 0 spans the whole day, which is why the default end is 24
     * rather than 23.
     */
    private int endHour = 24;

    /**
     * Definitions for a main time option
     */
    public enum MainTimeOption
    {
        /**
         * mainOption and subOption start out null until set, so readers must handle a schedule
         * with no option chosen.
         */
        MANUAL, HALFHOUR, HOURLY, DAILY, WEEKLY;
    }

    /**
     * Definition for a sub time option.
     */
    public enum SubTimeOption
    {
        /**
         * Only meaningful alongside a main option; nothing here ties the day to WEEKLY or clears
         * it for other options.
         */
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;
    }

    /**
     * Set a new main time option.
     * 
     * @param mainOption the main time option
     */
    public void setMainImportTimeOption( MainTimeOption mainOption )
    {
        this.mainOption = mainOption;
    }

    /**
     * Set a new sub option for a day of the week.
     * 
     * @param subOption the day of the week
     */
    public void setSubImportTimeOption( SubTimeOption subOption )
    {
        this.subOption = subOption;
    }

    /**
     * Set hour of day
     * 
     * @param hourOfDay the hour of day
     */
    public void setHourOfDay( int hourOfDay )
    {
        this.hourOfDay = hourOfDay;
    }

    /**
     * Set start hour of the day.
     * 
     * @param startHour the start hour
     */
    public void setStartHour( int startHour )
    {
        this.startHour = startHour;
    }

    /**
     * Set end hour of the day.
     * 
     * @param endHour the end hour
     */
    public void setEndHour( int endHour )
    {
        this.endHour = endHour;
    }

    /**
     * Get main option.
     * 
     * @return the main time option
     */
    public MainTimeOption getMainOption()
    {
        return mainOption;
    }

    /**
     * Get sub option.
     * 
     * @return the sub time option
     */
    public SubTimeOption getSubOption()
    {
        return subOption;
    }

    /**
     * Get hour of the day saved for the schedule of import.
     *
     * @return the hour of day
     */
    public int getHourOfDay()
    {
        return hourOfDay;
    }

    /**
     * Get start hour.
     * 
     * @return the start hour
     */
    public int getStartHour()
    {
        return startHour;
    }

    /**
     * Get end hour.
     * 
     * @return the end hour
     */
    public int getEndHour()
    {
        return endHour;
    }
}
