package selnenor.vault.core.vault.objective.greed.cluster;

// The X and Z coordinates of a Plot on the Plot grid.
public record PlotPos(int x, int z) {}
