/* Stand-in for the game's fleet AI API: only the member the agent calls. */
package com.fs.starfarer.api.campaign.ai;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public interface ModularFleetAIAPI {

    CampaignFleetAPI getFleet();
}
