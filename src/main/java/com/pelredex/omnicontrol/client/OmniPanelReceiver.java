package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.network.Net;

import net.minecraft.core.BlockPos;

/** A screen that shows the side-panel state of one block; ClientScreens routes "panel_state" to it. */
public interface OmniPanelReceiver {
    BlockPos panelPosition();

    void acceptPanel(Net.PanelView view);
}
