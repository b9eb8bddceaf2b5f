package com.ralnovan.vezuzerno.pickerview.config;

/**
 * What the picker shows; CALENDAR is a month grid.
 */
public enum PickerType {
    CALENDAR
}
