/* Stand-in for the game's sector API: only the member the agent calls. */
package com.fs.starfarer.api.campaign;

public interface SectorAPI {

    CampaignFleetAPI getPlayerFleet();
}
