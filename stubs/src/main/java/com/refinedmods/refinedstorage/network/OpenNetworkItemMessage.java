// Stand-in for Refined Storage: com.refinedmods.refinedstorage.network.OpenNetworkItemMessage (only the mixin target class is named).
package com.refinedmods.refinedstorage.network;

public class OpenNetworkItemMessage {
}
