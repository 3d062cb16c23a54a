// Stand-in for Xaero's World Map: xaero.map.executor.Executor (only the type is named by the mod).
package xaero.map.executor;

public class Executor {
}
