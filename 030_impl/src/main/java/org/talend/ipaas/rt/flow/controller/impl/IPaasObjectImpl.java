/*
 * Buffers the records passed from one step of a flow run to the next, in two parallel channels:
 * one keyed by field name and one keyed by dynamic field descriptors. Each channel walks an input
 * list record by record and appends to an output list, and roundtrip turns that output into the
 * next pass's input. take and takeDynamic advance both channels together by one record and build
 * the mapped result through InputConverter, and each channel reads the other's current record for
 * fields of the other kind. setMapping must run before any take, and finalStep makes taken records
 * serve as output when nothing was written.
 */
package org.talend.ipaas.rt.flow.controller.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.ipaas.rt.flow.controller.Field;
import org.talend.ipaas.rt.flow.controller.MultivaluedHashMap;
import org.talend.ipaas.rt.flow.controller.MultivaluedMap;

import routines.system.api.IPaasField;
import routines.system.api.IPaasObject;

/** The IPaasObject implementation. It handles IO data, mapping and buffered data. */
class IPaasObjectImpl implements IPaasObject {

    /** IPaasData for fields coming from previous components (previous input). */
    private final IPaasData<String, IPaasField> staticData = new IPaasData<String, IPaasField>() {
        // Static records are keyed by field name, so a mapped field's name becomes the key in the
        // taken record.
        @Override
        String fieldToKey(Field field) {
            return field.getName();
        }

        // A dynamic field is looked up by descriptor in the dynamic channel's current record, and
        // any other field by name in this channel's own record.
        @Override
        public Object getFieldValue(Field field) {
            return field.isDynamic() ? getFromMap(neighbour, field) : getFromMap(inputMap, field.getName());
        }
    };
    /** IPaasData for dynamic fields coming from input. */
    private final IPaasData<IPaasField, String> dynamicData = new IPaasData<IPaasField, String>() {

        // Dynamic records are keyed by the Field itself, so the key keeps the field's type and
        // dynamic flag.
        @Override
        IPaasField fieldToKey(Field field) {
            return field;
        }

        // Mirror of the static lookup: dynamic fields come from this channel's current record, and
        // plain fields come by name from the static channel's record.
        @Override
        public Object getFieldValue(Field field) {
            return field.isDynamic() ? getFromMap(inputMap, field) : getFromMap(neighbour, field.getName());
        }
    };

    /** The static data from previous input. */
    private Map<String, Object> inputStatic;
    /** The dynamic data from previous input. */
    private Map<IPaasField, Object> inputDynamic;
    /** The reject list. */
    private Collection<Map<String, Object>> reject;
    /** Whether it was taken, static. */
    private boolean takenStatic;
    /** Whether it was taken, dynamic. */
    private boolean takenDynamic;
    /** Final Step. */
    private boolean finalStep;
    /** Last Step Output. */
    private MultivaluedMap<String, Object> finalOutput;
    /** Last Step Dynamic Output. */
    private MultivaluedMap<IPaasField, Object> finalDynamicOutput;

    /**
     * Closes every InputStream value in a buffered list and ignores close failures; roundtrip uses
     * it when it discards a list.
     */
    private static void closeStreams(MultivaluedMap<?, Object> map) {
        if (null != map) {
            for (List<Object> l : map.values()) {
                for (Object o : l) {
                    if ((o instanceof InputStream)) {
                        try {
                            ((InputStream) o).close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as the map variant, but for the rejected records that reject collects.
     */
    private static void closeStreams(Collection<Map<String, Object>> c) {
        if (null != c) {
            for (Map<String, Object> m : c) {
                for (Object o : m.values()) {
                    if ((o instanceof InputStream)) {
                        try {
                            ((InputStream) o).close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Giving the dynamic channel null means no dynamic record was written, so under propagate its
     * current input is carried forward instead of being dropped.
     */
    @Override
    public void put(Map<String, Object> map) {
        staticData.put(map);
        dynamicData.put(null);
    }

    @Override
    public void reject(Map<String, Object> map) {
        // Unless this is the final step, propagate an empty output to the next component
        if (!finalStep) {
            // Skipped in the final step, because getOutput falls back to the taken records only
            // while the output list is null, and an empty list created here would hide them.
            staticData.reject();
            dynamicData.reject();
        }
        // The list is created on first use, so getReject returns null until something is rejected
        // in the current pass.
        if (null == reject) {
            reject = new ArrayList<Map<String, Object>>();
        }
        reject.add(map);
    }

    @Override
    public Map<String, Object> take() {
        // Both channels advance only if takeDynamic has not already advanced them: take then
        // takeDynamic reads one record, and the next take moves on to the following one.
        takenStatic = takeInput(takenDynamic);
        // Built from the current static record, with the dynamic record as neighbour; the result
        // is null when both are exhausted.
        Map<String, Object> result = staticData.take(inputDynamic);
        // Propagate to final output
        if (finalStep && null != result) {
            if (null == finalOutput) {
                finalOutput = new MultivaluedHashMap<String, Object>(result.size());
            }
            finalOutput.put(result);
        }
        return result;
    }

    @Override
    public void putDynamic(Map<IPaasField, Object> map) {
        // Keys are rebuilt as Field instances flagged dynamic, which is the form dynamic lookups
        // in getFieldValue use as their key; the caller's map is left unchanged.
        Map<IPaasField, Object> result = new HashMap<IPaasField, Object>(map.size());
        for (Map.Entry<IPaasField, Object> entry : map.entrySet()) {
            Field field = Field.fromField(entry.getKey());
            field.setDynamic(true);
            result.put(field, entry.getValue());
        }
        dynamicData.put(result);
        staticData.put(null);
    }

    @Override
    public Map<IPaasField, Object> takeDynamic() {
        // Mirror of take with the channels swapped: after a take, the takenStatic flag stops a
        // second advance for the same record.
        takenDynamic = takeInput(takenStatic);
        Map<IPaasField, Object> result = dynamicData.take(inputStatic);
        if (finalStep && null != result) {
            if (null == finalDynamicOutput) {
                finalDynamicOutput = new MultivaluedHashMap<IPaasField, Object>(result.size());
            }
            finalDynamicOutput.put(result);
        }
        return result;
    }

    /**
     * Returns this pass's static output list or, in the final step when nothing was written, the
     * records collected by take; it may be null.
     */
    MultivaluedMap<String, Object> getOutput() {
        MultivaluedMap<String, Object> output = staticData.getOutput();
        // If null goes to final output
        if (finalStep && null == output) {
            return finalOutput;
        }
        return output;
    }

    Collection<Map<String, Object>> getReject() {
        return reject;
    }

    MultivaluedMap<IPaasField, Object> getDynamicOutput() {
        MultivaluedMap<IPaasField, Object> output = dynamicData.getOutput();
        // If null goes to final output
        if (finalStep && null == output) {
            return finalDynamicOutput;
        }
        return output;
    }

    /**
     * Must be called before take or takeDynamic, because building a taken record iterates the
     * mapping; propagate makes written records merge into the current input and carries that input
     * forward.
     */
    void setMapping(Map<Field, Object> mapping, Map<Field, Object> mappingDynamic, boolean propagate) {
        staticData.setMapping(mapping, propagate);
        dynamicData.setMapping(mappingDynamic, propagate);
    }

    /**
     * Ends a pass: each channel's output becomes its next input unless finalize is set, streams in
     * discarded lists and rejected records are closed, and the final-step collections are cleared.
     */
    void roundtrip(boolean finalize) {
        takenStatic = false;
        staticData.roundtrip(finalize);
        takenDynamic = false;
        dynamicData.roundtrip(finalize);
        if (null != reject) {
            closeStreams(reject);
            reject = null;
        }
        finalOutput = null;
        finalDynamicOutput = null;
    }

    void finalStep() {
        this.finalStep = true;
    }

    /**
     * Unless the other take method already did so, moves both channels to their next input record,
     * first flushing any record waiting to be carried forward; returns whether it advanced.
     */
    private boolean takeInput(boolean neighbour) {
        if (!neighbour) {
            inputStatic = staticData.takeInput();
            inputDynamic = dynamicData.takeInput();
            return true;
        }
        return false;
    }

    /**
     * Per-channel buffer: K is this channel's key type and N is the other channel's key type, and
     * the other channel's current record is held as neighbour for cross-channel lookups.
     */
    private static abstract class IPaasData<K, N> implements InputConverter.InputProvider {

        protected Map<K, Object> inputMap;
        protected Map<N, Object> neighbour;
        private Map<K, Object> outputMap;
        private MultivaluedMap<K, Object> input;
        private MultivaluedMap<K, Object> output;
        private int inputIndex;
        private Map<Field, Object> mapping;
        private boolean propagate;

        private InputConverter inputConverter;

        {
            inputConverter = new InputConverter(this);
        }

        /**
         * Appends a record to the output list; null means no record was written, and under
         * propagate the current input is then queued in outputMap and appended at the next
         * takeInput.
         */
        void put(Map<K, Object> map) {
            if (null != map) {
                for (Map.Entry<K, Object> entry : map.entrySet()) {
                    if ((entry.getValue() instanceof InputStream)) {
                        try {
                            // Streams are copied to a temp file and replaced by a fresh stream on
                            // it, so the value no longer depends on the caller's stream; an
                            // IOException is rethrown unchecked.
                            Path tempFile = Files.createTempFile("ipaas", null);
                            try (InputStream inputStream = (InputStream) entry.getValue()) {
                                /* Copy result to temp file */
                                Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
                            }
                            entry.setValue(Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                // Under propagate, the written values overwrite those of the current input record
                // and the merged record is output, for example input {a=1, b=2} put with {b=3}
                // outputs {a=1, b=3}; inputMap itself is updated.
                if (propagate && null != inputMap) {
                    inputMap.putAll(map);
                    map = inputMap;
                }
                getOutput(map.size()).put(map);
                // A written record cancels any carry-forward of the current input still waiting.
                outputMap = null;
            } else {
                if (propagate) {
                    outputMap = inputMap;
                }
            }
        }

        /**
         * Makes sure the output list exists, even if empty, and drops any pending carry-forward,
         * so a rejected record yields no output.
         */
        void reject() {
            // Propagate as empty input
            getOutput(0);
            outputMap = null;
        }

        /**
         * Builds one record with a key for each mapping entry, resolving each mapped value through
         * InputConverter and converting it to the field's declared type; returns null only when
         * this record and the neighbour record are both null.
         */
        Map<K, Object> take(Map<N, Object> neighbour) {
            Map<K, Object> result = null;
            if (null != inputMap || null != neighbour) {
                this.neighbour = neighbour;
                result = new HashMap<K, Object>(mapping.size());
                for (Map.Entry<Field, Object> entry : mapping.entrySet()) {
                    result.put(fieldToKey(entry.getKey()),
                            inputConverter.getActualValue(entry.getValue(), entry.getKey().getType()));
                }
            }
            return result;
        }

        private MultivaluedMap<K, Object> getOutput(int size) {
            if (null == output) {
                output = new MultivaluedHashMap<K, Object>(size);
            }
            return output;
        }

        /**
         * A record kept by put(null) is appended before the channel moves on to the next input
         * record.
         */
        Map<K, Object> takeInput() {
            // Propagate first if taken
            if (null != outputMap) {
                getOutput(outputMap.size()).put(outputMap);
                outputMap = null;
            }
            // Retrieve next input
            inputMap = (null == input || inputIndex >= input.valuesSize()) ? null : input.get(inputIndex++);
            // inputMap becomes null when there is no input list or inputIndex has reached
            // input.valuesSize(), so take returns null if the neighbour is also null.
            return inputMap;
        }

        abstract K fieldToKey(Field f);

        MultivaluedMap<K, Object> getOutput() {
            return output;
        }

        void setMapping(Map<Field, Object> mapping, boolean propagate) {
            this.mapping = mapping;
            this.propagate = propagate;
        }

        /**
         * With propagate and no finalize, an input that produced no output is reused as the next
         * input; otherwise the old input is discarded and its streams are closed.
         */
        void roundtrip(boolean finalize) {
            inputMap = null;
            // Feedback
            if (propagate && !finalize) {
                // reuse input as output if no output was produced
                if (null == output) {
                    output = input;
                }
            } else {
                closeStreams(input);
            }
            // Finalizing leaves no input for another pass and closes the streams of the last
            // output.
            input = !finalize ? output : null;
            inputIndex = 0;

            if (finalize) {
                closeStreams(output);
            }
            output = null;
            outputMap = null;
        }

        /**
         * A missing record gives null, the same as an absent key.
         */
        static <K> Object getFromMap(final Map<K, ?> map, final K k) {
            if (null == map) {
                return null;
            }
            return map.get(k);
        }
    }
}
