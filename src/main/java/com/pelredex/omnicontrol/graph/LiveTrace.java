/*
 * Defines the trace events recorded while a graph runs and the Batch that carries them. Factories
 * create events with sequence and game tick 0 and fill the fields they don't use with empty
 * strings, 0 or a -1 node id; stamped later returns a copy with both values set.
 */
package com.pelredex.omnicontrol.graph;

import java.util.List;

/** Événements d'exécution utilisés par le tracé live. */
public final class LiveTrace {
    private LiveTrace() {}

    public enum Kind { EXEC, BRANCH, MOVE, DEBUG, ERROR }

    public record Event(
            long sequence, long gameTick, Kind kind, int fromNode, String output,
            int toNode, String input, String message, int amount, String item,
            String source, String destination) {
        /**
         * Records are immutable, so stamping builds a new Event and keeps every other field.
         */
        public Event stamped(long sequence, long gameTick) {
            return new Event(sequence, gameTick, kind, fromNode, output, toNode, input,
                    message, amount, item, source, destination);
        }

        public static Event exec(int fromNode, String output, int toNode, String input) {
            return new Event(0, 0, Kind.EXEC, fromNode, output, toNode, input,
                    "", 0, "", "", "");
        }

        public static Event branch(int node, String output) {
            return new Event(0, 0, Kind.BRANCH, node, output, -1, "",
                    "IF chose " + output, 0, "", "", "");
        }

        /**
         * The output names the Move's dest_<output>_route pin, the same pin that ItemFlows.resolve
         * follows for each destination.
         */
        public static Event move(int node, int output, int amount, String item,
                String source, String destination) {
            return new Event(0, 0, Kind.MOVE, node, "dest_" + output + "_route",
                    -1, "", "Moved " + amount + " items", amount, item, source, destination);
        }

        /**
         * Has the same shape as move, with the resource id placed in the item field and in the
         * message.
         */
        public static Event resource(int node, int output, int amount, String resourceId,
                String source, String destination) {
            return new Event(0, 0, Kind.MOVE, node, "dest_" + output + "_route", -1, "",
                    "Moved " + amount + " " + resourceId,
                    amount, resourceId, source, destination);
        }

        public static Event debug(int node, String label) {
            return new Event(0, 0, Kind.DEBUG, node, "", -1, "", label,
                    0, "", "", "");
        }

        public static Event error(int node, String message) {
            return new Event(0, 0, Kind.ERROR, node, "", -1, "", message,
                    0, "", "", "");
        }
    }

    public record Batch(long latestSequence, long oldestSequence, List<Event> events) {}
}
