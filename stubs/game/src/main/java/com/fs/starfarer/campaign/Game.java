/*
 * Stand-in for the game itself (the host of the agent): a short loop that creates the player's
 * fleet and a few other fleets, advances each fleet's TacticalModule every frame by a fixed step,
 * then prints per fleet how often the real advance ran and the total step it received.
 * Arguments: [frames [step]], 30 frames of 0.1 by default.
 */
package com.fs.starfarer.campaign;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.ai.ModularFleetAIAPI;
import com.fs.starfarer.campaign.ai.TacticalModule;

public final class Game {

    static final class Fleet implements CampaignFleetAPI {
        final boolean player;

        Fleet(boolean player) {
            this.player = player;
        }

        public boolean isPlayerFleet() {
            return player;
        }
    }

    public static void main(String[] args) {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 30;
        float step = args.length > 1 ? Float.parseFloat(args[1]) : 0.1f;
        Fleet player = new Fleet(true);
        Global.setSector(() -> player);

        Map<String, TacticalModule> modules = new LinkedHashMap<>();
        for (String name : new String[] {"player", "pirates", "traders", "patrol"}) {
            Fleet fleet = name.equals("player") ? player : new Fleet(false);
            ModularFleetAIAPI ai = () -> fleet;
            modules.put(name, new TacticalModule(ai));
        }
        for (int f = 0; f < frames; f++) {
            for (TacticalModule m : modules.values()) {
                m.advance(step);
            }
        }
        modules.forEach((name, m) -> System.out.printf("%-8s advance ran %d times, total step %.2f%n",
                name, m.getRuns(), m.getTotal()));
    }
}
