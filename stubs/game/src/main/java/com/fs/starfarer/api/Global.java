/* Stand-in for the game's API entry point (the game is not served anywhere): holds the sector. */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;

public final class Global {

    private static SectorAPI sector;

    public static SectorAPI getSector() {
        return sector;
    }

    public static void setSector(SectorAPI s) {
        sector = s;
    }
}
