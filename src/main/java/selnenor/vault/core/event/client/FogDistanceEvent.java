/*
 * Event that passes fog start and end distances to listeners, which may replace them. invoke
 * builds a Data from the two floats and returns the parent Event's invoke result for it. Listeners
 * signal a change through the override flag that setFog sets.
 */
package selnenor.vault.core.event.client;

import selnenor.vault.core.event.Event;

public class FogDistanceEvent extends Event<FogDistanceEvent, FogDistanceEvent.Data> {
    public FogDistanceEvent() {
    }

    protected FogDistanceEvent(FogDistanceEvent parent) {
        super(parent);
    }

    @Override
    public FogDistanceEvent createChild() {
        return new FogDistanceEvent(this);
    }

    public Data invoke(float fogStart, float fogEnd) {
        return this.invoke(new Data(fogStart, fogEnd));
    }

    public static class Data {
        private float fogStart;
        private float fogEnd;

        private boolean override;

        public Data(float fogStart, float fogEnd) {
            this.fogStart = fogStart;
            this.fogEnd = fogEnd;
        }

        public float getFogStart() {
            return this.fogStart;
        }

        public float getFogEnd() {
            return this.fogEnd;
        }

        public boolean hasOverride() {
            return this.override;
        }

        /**
         * Clamps end so it is never below start; for example, setFog(20, 10) stores 20 and 20. Any
         * call marks the data as overridden, even if the values are unchanged.
         */
        public void setFog(float fogStart, float fogEnd) {
            this.fogStart = fogStart;
            this.fogEnd = Math.max(fogStart, fogEnd);
            this.override = true;
        }
    }
}
