// Stand-in for PowerGrid: a block entity that builds a circuit of terminals and elements, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.base;

import java.util.ArrayList;
import java.util.List;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;

public interface IElectricEntity {
    void buildCircuit(CircuitBuilder builder);

    /** Collects a block entity's terminal nodes and circuit elements. */
    class CircuitBuilder {
        private final List<Terminal> terminals = new ArrayList<>();
        private final List<Object> elements = new ArrayList<>();

        public void setTerminalCount(int count) {
            terminals.clear();
            for (int i = 0; i < count; i++) {
                terminals.add(new Terminal());
            }
        }

        public IElectricNode terminalNode(int index) {
            return terminals.get(index);
        }

        public <T> T add(T element) {
            elements.add(element);
            return element;
        }

        public List<Object> elements() {
            return elements;
        }

        /** A terminal node; its voltage is what the (absent) solver last set. */
        public static final class Terminal implements IElectricNode {
            public double voltage;

            @Override
            public double getVoltage() {
                return voltage;
            }
        }
    }
}
