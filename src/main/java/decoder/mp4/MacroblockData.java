/*
 * Scales and clamps a block's DC coefficient, adds predicted values to the first row or first
 * column of that block's coefficients, and saves the block's DC, first-row and first-column values
 * in predictors. The static directions array is shared by every instance and picks the edge that
 * receives the prediction for each of the six blocks.
 */
package decoder.mp4;

public final class MacroblockData {
    /**
     * One row per block: index 0 holds the clamped scaled DC, 1..7 the values at
     * offset+1..offset+7, and 8..14 those at offset+8..offset+56.
     */
    public short[][] predictors;
    public static byte[] directions = new byte[6];
    public byte mbType;
    public byte quantiser;
    private static int loopIndex;
    private static int targetIndex;

    public MacroblockData() {
        this.predictors = new short[6][15];
    }

    public final void applyPrediction(int block, short[] coefficients, int offset, int scale, short[] predictions) {
        coefficients[offset] += predictions[0];
        // Example: coefficient 100 plus prediction 20 gives 120, and scale 8 stores 960; a result
        // of 2400 would be clamped to 2047.
        this.predictors[block][0] = (short) (coefficients[offset] * scale);
        if (this.predictors[block][0] < -2048) {
            this.predictors[block][0] = -2048;
        } else if (this.predictors[block][0] > 2047) {
            this.predictors[block][0] = 2047;
        }
        if (directions[block] == 1) {
            // Prediction applied along the first row
            loopIndex = 1;
            while (loopIndex < 8) {
                targetIndex = offset + loopIndex;
                coefficients[targetIndex] += predictions[loopIndex];
                this.predictors[block][loopIndex] = coefficients[targetIndex];
                this.predictors[block][loopIndex + 7] = coefficients[offset + loopIndex * 8];
                loopIndex++;
            }
        } else if (directions[block] == 2) {
            // Prediction applied along the first column
            loopIndex = 1;
            while (loopIndex < 8) {
                targetIndex = offset + loopIndex * 8;
                coefficients[targetIndex] += predictions[loopIndex];
                this.predictors[block][loopIndex] = coefficients[offset + loopIndex];
                this.predictors[block][loopIndex + 7] = coefficients[targetIndex];
                loopIndex++;
            }
        } else {
            loopIndex = 1;
            while (loopIndex < 8) {
                this.predictors[block][loopIndex] = coefficients[offset + loopIndex];
                this.predictors[block][loopIndex + 7] = coefficients[offset + loopIndex * 8];
                loopIndex++;
            }
        }
    }
}
