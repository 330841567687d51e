package amo.editor.blender.model;

import java.util.List;
import java.util.Map;

/**
 * The merged variables of one message, by name. A variable holding a List (rows, each a map from
 * column name to value) has dimension 2; any other value has dimension 1.
 */
public class MergingData {

    protected Map<String, Object> variables;

    public MergingData(Map<String, Object> variables) {
        this.variables = variables;
    }

    /**
     * Returns a single-valued variable, or null.
     */
    public Object extractVarData(String name) {
        return extractVarData(name, 1);
    }

    /**
     * Returns the variable when it has the given dimension, else null.
     */
    public Object extractVarData(String name, int dimension) {
        Object value = variables.get(name);
        return ((value instanceof List) ? 2 : 1) == dimension ? value : null;
    }
}
