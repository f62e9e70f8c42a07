// Stand-in for Minecraft's ProblemReporter: collects problems met while saving or loading data.
package net.minecraft.util;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    /** Stand-in simplification: a problem is its message. */
    void report(String problem);

    /** Where the data being handled comes from, e.g. an entity. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** Keeps the problems and logs them as one warning when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final PathElement root;
        private final Logger logger;
        private final List<String> problems = new ArrayList<>();

        public ScopedCollector(PathElement root, Logger logger) {
            this.root = root;
            this.logger = logger;
        }

        @Override
        public void report(String problem) {
            problems.add(problem);
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) {
                logger.warn("[{}] {} problem(s): {}", root.get(), problems.size(), String.join("; ", problems));
            }
        }
    }
}
