/*
 * Turns an HTML parameter table into up to 300 EnumParamSpec rows and derives per-model bandwidth
 * figures from them. parseTable must run first: it fills entries and count, recomputes the static
 * fpsMode for model 8, sets ratio from the status's total PPS divided by rowCount, and sums the
 * "Normal PPS" row into the 4x3 matrix, placing each channel with channelIndex. The getters then
 * search entries by label or read matrix and ratio, and clear resets them. Because fpsMode is
 * static, every instance and the static helpers see the value from the last model-8 parse.
 */
package parser;

public final class ParameterTableParser {
    /**
     * Fixed capacity of 300 rows. When the table ends early, the slot at index count holds a blank
     * spec created just before the loop found no further row.
     */
    EnumParamSpec[] entries = new EnumParamSpec[300];
    private int count = 0;
    /**
     * Rows are the target index from channelIndex (0..3); columns are the three values each
     * channel has in the "Normal PPS" row.
     */
    private float[][] matrix = new float[4][3];
    private float ratio = 0;
    private int modelId = 0;
    /**
     * Assigned only when a model-8 table is parsed, so other models keep whatever an earlier parse
     * left.
     */
    private static boolean fpsMode = false;

    /**
     * Returns 1 for null html, 2 when the header marker is absent, -1 when any step throws (a
     * missing separator gives a negative substring bound, or a cell is not a number), and 0 on
     * success. After an exception, count stays 0 even though some entries were already filled.
     */
    public final int parseTable(String html, CameraStatus status) {
        if (html == null) {
            return 1;
        } else {
            String rowOpen = "<tr><td>";
            String cellSeparator = "</td><td>";
            this.count = 0;
            int pos;
            if ((pos = html.indexOf("LangItem1</td></tr>")) == -1) {
                return 2;
            } else {
                // 19 is the length of "LangItem1</td></tr>", so scanning starts just past the
                // header row.
                pos += 19;
                this.modelId = status.getModelId();
                float totalPps = status.getTotalPps();
                int channelCount = status.getChannelCount();
                // If several rows are labelled "Activated", the last one wins.
                int activatedIndex = -1;

                try {
                    int row;
                    for (row = 0; row < 300; ++row) {
                        this.entries[row] = new EnumParamSpec();
                        int start;
                        int end;
                        if ((start = html.indexOf(rowOpen, pos)) == -1) {
                            break;
                        }

                        // The first separator after pos ends the label cell.
                        end = html.indexOf(cellSeparator, pos);
                        this.entries[row].label = html.substring(start + rowOpen.length(), end);
                        // level keeps the position of "[" in the first cell, or -1 if there is
                        // none. The label becomes the text after "[" with its last character
                        // dropped, so "x[Name]" yields "Name".
                        this.entries[row].level = (short) this.entries[row].label.indexOf("[");
                        // With no "[" the level is -1 and the label keeps its start, losing only
                        // its last character.
                        this.entries[row].label = this.entries[row].label.substring(this.entries[row].level + 1, this.entries[row].label.length() - 1);
                        if (this.entries[row].label.trim().equals("Activated")) {
                            activatedIndex = row;
                        }

                        start = end + cellSeparator.length();
                        end = html.indexOf(cellSeparator, start);
                        this.entries[row].currentText = html.substring(start, end);
                        start = end + cellSeparator.length();
                        end = html.indexOf(cellSeparator, start);
                        this.entries[row].valueText = html.substring(start, end);
                        start = end + cellSeparator.length();
                        // A separator right at start means an empty cell, so the field keeps its
                        // default. The min, max, width and unnamed cells follow the same rule.
                        if ((end = html.indexOf(cellSeparator, start)) != start) {
                            this.entries[row].valueCount = Integer.parseInt(html.substring(start, end));
                        }

                        start = end + cellSeparator.length();
                        end = html.indexOf(cellSeparator, start);
                        this.entries[row].optionType = html.substring(start, end);
                        start = end + cellSeparator.length();
                        if ((end = html.indexOf(cellSeparator, start)) != start) {
                            // The first and last characters of the cell are dropped before
                            // parsing, so a cell "x10x" yields 10.
                            this.entries[row].minValue = Long.parseLong(html.substring(start + 1, end - 1));
                        }

                        start = end + cellSeparator.length();
                        if ((end = html.indexOf(cellSeparator, start)) != start) {
                            this.entries[row].maxValueIndex = Long.parseLong(html.substring(start + 1, end - 1));
                        }

                        start = end + cellSeparator.length();
                        if ((end = html.indexOf(cellSeparator, start)) != start) {
                            Short.parseShort(html.substring(start + 1, end - 1));
                        }

                        start = end + cellSeparator.length();
                        if ((end = html.indexOf(cellSeparator, start)) != start) {
                            this.entries[row].width = Short.parseShort(html.substring(start, end));
                        }

                        start = end + cellSeparator.length();
                        end = html.indexOf(cellSeparator, start);
                        this.entries[row].comment = html.substring(start, end);
                        start = end + cellSeparator.length();
                        end = html.indexOf(cellSeparator, start);
                        html.substring(start, end);
                        // pos now sits after the eleventh separator; the twelfth cell runs to
                        // "</td></tr>", and the next row search begins from here.
                        pos = end + cellSeparator.length();
                        end = html.indexOf("</td></tr>", pos);
                        html.substring(pos, end);
                        // currentValues and valueList, which checkPpsLimit, buildMatrix and the
                        // getters read later, are assigned nowhere else in this class.
                        this.entries[row].parseLists();
                    }

                    // count is set only after the loop ends.
                    this.count = row;
                    // fpsMode must be current before rowCount and buildMatrix run, since both
                    // depend on it for model 8.
                    if (this.modelId == 8) {
                        fpsMode = this.checkPpsLimit();
                    }

                    // rowCount is never 0. For example, model 35 with totalPps 400 gives 100;
                    // model 8 without fpsMode gives totalPps unchanged.
                    this.ratio = totalPps / rowCount(this.modelId);
                    this.buildMatrix(channelCount);
                    if (activatedIndex != -1) {
                        int valueCount = this.entries[activatedIndex].currentValues.length;
                        if (activatedIndex != -1 && this.entries[activatedIndex].width == 1) {
                            // rows above the activation row, up to the title row, get the inverted activation flags
                            for (int target = activatedIndex - 1; !this.entries[target].label.equals("IP Camera Title"); --target) {
                                // Each activation value becomes one flag: "1" maps to 0 and
                                // anything else to 1, so "1","0" gives 0,1. If no "IP Camera
                                // Title" row lies above, target drops below 0 and the exception
                                // makes parseTable return -1.
                                this.entries[target].extraValues = new short[valueCount];

                                for (int k = 0; k < valueCount; ++k) {
                                    this.entries[target].extraValues[k] = (short) (Integer.parseInt(this.entries[activatedIndex].currentValues[k]) == 1 ? 0 : 1);
                                }
                            }
                        }
                    }

                    return 0;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
    }

    /**
     * modelId and the static fpsMode are kept; only the first count slots are nulled.
     */
    public final void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.entries[i] = null;
        }

        this.count = 0;

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.matrix[i][j] = 0.0F;
            }
        }

        this.ratio = 0.0F;
        System.gc();
    }

    /**
     * The internal array of length 300 is returned; only the first getCount slots are rows from
     * the last parse.
     */
    public final EnumParamSpec[] getEntries() {
        return this.entries;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Uses the resolution from the most recent "Record Resolution" row above the first "Max Rec.
     * PPS" row and returns on that row. The cases fall through, so the result is true when the PPS
     * equals the limit for this resolution or any later one: resolution 0 with 120 reaches case 3
     * and returns true. An unknown or missing resolution gives false.
     */
    private boolean checkPpsLimit() {
        int resolution = -1;

        for (int i = 0; i < this.count; ++i) {
            int selected;
            if (this.entries[i].label.equals("Record Resolution")) {
                // The first current value holds the selected index into valueList.
                selected = Integer.parseInt(this.entries[i].currentValues[0]);
                if (this.entries[i].valueList[selected].equals("720*576")) {
                    resolution = 0;
                } else if (this.entries[i].valueList[selected].equals("720*480")) {
                    resolution = 1;
                } else if (this.entries[i].valueList[selected].equals("720*288")) {
                    resolution = 2;
                } else if (this.entries[i].valueList[selected].equals("720*240")) {
                    resolution = 3;
                } else if (this.entries[i].valueList[selected].equals("352*288")) {
                    resolution = 4;
                } else if (this.entries[i].valueList[selected].equals("352*240")) {
                    resolution = 5;
                } else {
                    resolution = -1;
                }
            } else if (this.entries[i].label.equals("Max Rec. PPS")) {
                // Read as the current option index, the same way as the resolution row.
                selected = Integer.parseInt(this.entries[i].currentValues[0]);
                switch (resolution) {
                    case 0:
                        if (selected == 50) {
                            return true;
                        }
                    case 1:
                        if (selected == 60) {
                            return true;
                        }
                    case 2:
                        if (selected == 100) {
                            return true;
                        }
                    case 3:
                        if (selected == 120) {
                            return true;
                        }
                    case 4:
                        if (selected == 200) {
                            return true;
                        }
                    case 5:
                        if (selected == 240) {
                            return true;
                        }
                    default:
                        return false;
                }
            }
        }

        return false;
    }

    /**
     * Only the first "Normal PPS" row is used. Channels are numbered from 1 for channelIndex, and
     * values are added, so channels sharing a target are summed. On model 33, channel numbers 1
     * and 2 land in rows 1 and 0.
     */
    private void buildMatrix(int channels) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.matrix[i][j] = 0.0F;
            }
        }

        int row = 0;

        // Without a "Normal PPS" row the matrix stays all zero.
        while (row < this.count) {
            if (!this.entries[row].label.equals("Normal PPS")) {
                ++row;
            } else {
                // valueCount/3 channels, so any remainder of 1 or 2 values is ignored.
                for (int channel = 0; channel < this.entries[row].valueCount / 3; ++channel) {
                    int target = channelIndex(channel + 1, this.modelId, channels);

                    for (int column = 0; column < 3; ++column) {
                        int selected = Integer.parseInt(this.entries[row].currentValues[channel * 3 + column]);
                        // selected indexes valueList, and that option's text is parsed as the
                        // float added.
                        this.matrix[target][column] += Float.parseFloat(this.entries[row].valueList[selected]);
                    }
                }
                break;
            }
        }

    }

    public final float getRatio() {
        return this.ratio;
    }

    /**
     * The first current value of the first matching row, or -1 when no row matches.
     */
    public final int getPresetConfig() {
        int result = -1;

        for (int i = 0; i < this.count; ++i) {
            if (this.entries[i].label.equals("Preset Config")) {
                result = Integer.parseInt(this.entries[i].currentValues[0]);
                break;
            }
        }

        return result;
    }

    /**
     * Same lookup as getPresetConfig, with -1 when the label is absent.
     */
    public final int getDataLifetimeMode() {
        int result = -1;

        for (int i = 0; i < this.count; ++i) {
            if (this.entries[i].label.equals("Data Lifetime Mode")) {
                result = Integer.parseInt(this.entries[i].currentValues[0]);
                break;
            }
        }

        return result;
    }

    /**
     * The range is not checked. channel must be 0..3 and period must be 0..2.
     */
    public final float getValue(int channel, int period) {
        return this.matrix[channel][period];
    }

    /**
     * index is 1-based. Model 8 puts the first four channels in row 0; later channels go to row 1
     * only with fpsMode and above half of channelCount, so with 16 channels, 5..8 map to 0 and
     * 9..16 to 1. Model 33 alternates 1 and 0. Model 35 alternates 1 and 0 below 8 and 2 and 3
     * from 8 on, so 8 gives 2 and 9 gives 3.
     */
    public static int channelIndex(int index, int modelId, int channelCount) {
        switch (modelId) {
            case 8:
                if (index <= 4) {
                    return 0;
                } else if (fpsMode) {
                    if (index <= channelCount / 2) {
                        return 0;
                    }

                    return 1;
                }

                return 0;
            case 33:
                return index % 2;
            case 35:
                if (index < 8) {
                    return index % 2;
                }

                return 2 + index % 2;
            default:
                return 0;
        }
    }

    /**
     * The number of matrix rows each model fills through channelIndex, used as the divisor for
     * ratio; unknown models count as one row.
     */
    private static int rowCount(int modelId) {
        switch (modelId) {
            case 8:
                if (fpsMode) {
                    return 2;
                }

                return 1;
            case 33:
                return 2;
            case 35:
                return 4;
            default:
                return 1;
        }
    }
}
