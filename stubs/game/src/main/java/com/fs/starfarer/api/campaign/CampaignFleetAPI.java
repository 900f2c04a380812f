/* Stand-in for the game's fleet API: only the member the agent calls. */
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAPI {

    boolean isPlayerFleet();
}
