// Stand-in for Sophisticated Backpacks: net.p3pp3rf1y.sophisticatedbackpacks.common.CommonEventHandler (only the mixin target class is named).
package net.p3pp3rf1y.sophisticatedbackpacks.common;

public class CommonEventHandler {
}
