// Stand-in for Refined Storage: com.refinedmods.refinedstorage.block.ControllerBlock (only the mixin target class is named).
package com.refinedmods.refinedstorage.block;

public class ControllerBlock {
}
