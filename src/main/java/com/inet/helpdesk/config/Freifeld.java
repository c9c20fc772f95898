/*
 * Enumerates twenty-three free field constants in four blank-line-separated groups; declaration
 * order fixes each constant's ordinal value.
 */
package com.inet.helpdesk.config;

/**
 * The free fields
 */
public enum Freifeld {
    auftrag1,
    auftrag2,
    auftrag3,
    auftrag4,
    auftrag5,
    auftrag6,
    auftrag7,
    kennung,

    benutzer1,
    benutzer2,
    benutzer3,
    benutzer4,
    benutzer5,

    geraet1,
    geraet2,
    geraet3,
    geraet4,
    geraet5,
    geraet6,
    geraet7,
    geraet8,
    geraet9,

    abteilung,
}
