// Stand-in model for the LiteRT and TensorFlow Lite stand-ins (CompiledModel, Interpreter): no
// real model can run here, so a small text file states the tensors and the output is computed
// from the input.
//
// Format (UTF-8 text, at most 64 KiB). The first line is exactly `aigw-standin-model`. After it,
// blank lines and lines starting with `#` are skipped, and exactly one `input` and one `output`
// line follow, each `<input|output> <dtype> <shape> [scale=<float>] [zero=<int>]`, where dtype is
// float32, uint8 or int8 and shape is positive integers joined by commas, for example:
//   aigw-standin-model
//   input float32 1,3,4,4
//   output uint8 1,5 scale=0.0039 zero=0
// Running it reads the input as floats (uint8 as 0..255, int8 as -128..127), cuts it into as many
// equal consecutive slices as the output has elements (one element per slice where the input is
// shorter) and gives output j = the mean of slice j. A uint8 or int8 output is quantised as
// round(mean / scale) + zero, clamped to the type's range (scale 1 and zero 0 when not stated).
package org.tensorflow.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class StandinModel {
    public static final String MAGIC = "aigw-standin-model";
    public static final int MAX_BYTES = 64 * 1024;

    public final Tensor input;
    public final Tensor output;

    private StandinModel(Tensor input, Tensor output) {
        this.input = input;
        this.output = output;
    }

    public static StandinModel read(File file) {
        byte[] head;
        try (FileInputStream in = new FileInputStream(file)) {
            head = in.readNBytes(MAX_BYTES + 1);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read model file " + file + ": " + e.getMessage(), e);
        }
        return parse(head, file.getPath());
    }

    /** Reads the whole buffer (0 to capacity), whatever its position. */
    public static StandinModel read(ByteBuffer buffer) {
        ByteBuffer all = buffer.duplicate();
        all.clear();
        byte[] head = new byte[Math.min(all.remaining(), MAX_BYTES + 1)];
        all.get(head);
        return parse(head, "model buffer");
    }

    static StandinModel parse(byte[] head, String source) {
        String[] lines = new String(head, StandardCharsets.UTF_8).split("\r\n|\r|\n", -1);
        String first = lines[0].startsWith("\uFEFF") ? lines[0].substring(1) : lines[0];
        if (!first.trim().equals(MAGIC)) {
            throw new IllegalArgumentException(source + ": not a stand-in model (its first line must be \""
                    + MAGIC + "\")");
        }
        if (head.length > MAX_BYTES) {
            throw new IllegalArgumentException(source + ": stand-in model larger than " + MAX_BYTES + " bytes");
        }
        Tensor input = null;
        Tensor output = null;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String where = source + " line " + (i + 1) + ": ";
            String[] tokens = line.split("\\s+");
            boolean isInput = tokens[0].equals("input");
            if (!isInput && !tokens[0].equals("output")) {
                throw new IllegalArgumentException(where + "expected \"input\" or \"output\", found \"" + tokens[0] + "\"");
            }
            if (isInput ? input != null : output != null) {
                throw new IllegalArgumentException(where + "a second " + tokens[0] + " line");
            }
            if (tokens.length < 3) {
                throw new IllegalArgumentException(where + "expected \"" + tokens[0] + " <float32|uint8|int8> <d1,d2,...>\"");
            }
            Tensor t = tensor(tokens, where);
            if (isInput) input = t; else output = t;
        }
        if (input == null || output == null) {
            throw new IllegalArgumentException(source + ": stand-in model needs an input line and an output line");
        }
        return new StandinModel(input, output);
    }

    private static Tensor tensor(String[] tokens, String where) {
        DataType type;
        switch (tokens[1]) {
            case "float32": type = DataType.FLOAT32; break;
            case "uint8": type = DataType.UINT8; break;
            case "int8": type = DataType.INT8; break;
            default: throw new IllegalArgumentException(where + "unknown data type \"" + tokens[1] + "\" (float32, uint8 or int8)");
        }
        String[] dims = tokens[2].split(",", -1);
        int[] shape = new int[dims.length];
        for (int i = 0; i < dims.length; i++) {
            try {
                shape[i] = Integer.parseInt(dims[i]);
            } catch (NumberFormatException e) {
                shape[i] = 0;
            }
            if (shape[i] <= 0) {
                throw new IllegalArgumentException(where + "shape \"" + tokens[2] + "\" is not positive integers joined by commas");
            }
        }
        float scale = 0f;
        int zero = 0;
        for (int i = 3; i < tokens.length; i++) {
            try {
                if (tokens[i].startsWith("scale=")) {
                    scale = Float.parseFloat(tokens[i].substring(6));
                } else if (tokens[i].startsWith("zero=")) {
                    zero = Integer.parseInt(tokens[i].substring(5));
                } else {
                    throw new IllegalArgumentException(where + "unknown option \"" + tokens[i] + "\" (scale=, zero=)");
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(where + "bad number in \"" + tokens[i] + "\"");
            }
        }
        try {
            return new Tensor(type, shape, new Tensor.QuantizationParams(scale, zero));
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(where + "shape \"" + tokens[2] + "\" is too large");
        }
    }

    /**
     * Computes the output from the input values (one float per input element) and returns one
     * float per output element: the slice means, quantised for a uint8 or int8 output.
     */
    public float[] run(float[] in) {
        if (in.length != input.numElements()) {
            throw new IllegalArgumentException("input has " + in.length + " values, the model takes " + input.numElements());
        }
        int n = in.length;
        int m = output.numElements();
        Tensor.QuantizationParams q = output.quantizationParams();
        float scale = q.getScale() > 0 ? q.getScale() : 1f;
        float[] out = new float[m];
        for (int j = 0; j < m; j++) {
            int start = (int) ((long) j * n / m);
            int end = Math.max(start + 1, (int) ((long) (j + 1) * n / m));
            double sum = 0;
            for (int i = start; i < end; i++) sum += in[i];
            float mean = (float) (sum / (end - start));
            switch (output.dataType()) {
                case UINT8:
                    out[j] = clamp(Math.round(mean / scale) + (long) q.getZeroPoint(), 0, 255);
                    break;
                case INT8:
                    out[j] = clamp(Math.round(mean / scale) + (long) q.getZeroPoint(), -128, 127);
                    break;
                default:
                    out[j] = mean;
            }
        }
        return out;
    }

    private static long clamp(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
