/*
 * Scans a byte array for 32-bit start codes and parses the header fields that follow them, storing
 * the results in BitPosition's static fields through BitReader. The sequence-level branches set
 * values such as shape, versionId, timeIncrementBits, quantPrecision and complexityDisable. The
 * frame-header branch depends on those values, so the sequence-level headers must come earlier in
 * the data or remain from an earlier call. parseSequence returns true only after it reads a frame
 * header whose coded flag is 1. It returns false on unsupported settings, on an uncoded frame, or
 * when it runs past the data. isIntraCoded then reads the frame type left behind.
 */
package decoder.mp4;

public final class Mp4Parser {
    /**
     * Holds the last natural-log result used to size the time-increment field; every header with
     * timeScale above 1 overwrites it.
     */
    public static VlcTable timeScaleLog;

    public static boolean parseSequence(byte[] data) {
        // Every call restarts at the first bit of data, whatever position the previous call left.
        BitPosition.bitIndex = 0;
        BitPosition.byteIndex = 0;
        while (true) {
            // Advance to the next byte boundary
            if (BitPosition.bitIndex % 8 != 0) {
                BitReader.skipBits(1);
                continue;
            }
            int startCode;
            // showBits looks at the next 32 bits without consuming them, so each branch below
            // skips or reads them itself; a code is tested only at a byte boundary.
            if ((startCode = BitReader.showBits(32, data)) == 432) {
                BitReader.skipBits(32);
                // The 8 bits after this code are read and their value is dropped.
                BitReader.readBits(8, data);
            } else if (startCode == 433) {
                BitReader.skipBits(32);
            } else if (startCode == 437) {
                BitReader.skipBits(32);
                // When this flag is 0, versionId falls back to 1, and several later widths depend
                // on it: the sprite field is 1 or 2 bits, and extra bits are read only when
                // versionId is not 1.
                BitPosition.objectIdentifierFlag = BitReader.readBit(data);
                if (BitPosition.objectIdentifierFlag == 1) {
                    BitPosition.versionId = BitReader.readBits(4, data);
                    BitReader.skipBits(3);
                } else {
                    BitPosition.versionId = 1;
                }
                // Parsing gives up unless the next 4-bit field equals 1.
                if (BitReader.readBits(4, data) != 1) {
                    return false;
                }
                if (BitReader.readBits(1, data) == 1) {
                    BitReader.skipBits(4);
                    if (BitReader.readBits(1, data) == 1) {
                        BitReader.skipBits(24);
                    }
                }
            } else if ((startCode & 0xFFFFFFE0) == 256) {
                // The mask clears the low five bits, so this branch matches all 32 codes from 256
                // to 287 and only steps over them.
                BitReader.skipBits(32);
            } else if ((startCode & 0xFFFFFFF0) == 288) {
                // Codes 288 to 303 reach this branch because the mask clears the low four bits
                // (293 & 0xFFFFFFF0 is 288); the 41 bits are the 32-bit code plus 9 bits that are
                // not kept.
                BitReader.skipBits(41);
                BitPosition.objectIdentifierFlag = BitReader.readBit(data);
                if (BitPosition.objectIdentifierFlag == 1) {
                    BitPosition.versionId = BitReader.readBits(4, data);
                    BitReader.skipBits(3);
                } else {
                    BitPosition.versionId = 1;
                }
                // The value 15 means 16 more bits follow, and they are skipped.
                BitPosition.aspectRatioInfo = BitReader.readBits(4, data);
                if (BitPosition.aspectRatioInfo == 15) {
                    BitReader.skipBits(16);
                }
                BitPosition.volControlFlag = BitReader.readBit(data);
                if (BitPosition.volControlFlag == 1) {
                    BitReader.skipBits(3);
                    BitPosition.vbvParametersFlag = BitReader.readBit(data);
                    if (BitPosition.vbvParametersFlag == 1) {
                        BitReader.skipBits(79);
                    }
                }
                // shape controls much of what follows: 2 takes the short else path, only 0 reads
                // width and height, and with 3 a set quantType ends the call.
                BitPosition.shape = BitReader.readBits(2, data);
                if (BitPosition.shape == 1 && BitPosition.versionId == 1) {
                    BitReader.skipBits(4);
                }
                BitReader.skipBits(1);
                // timeScale is a 16-bit field, so it runs from 0 to 65535; values 0 and 1 both
                // give a one-bit time increment.
                BitPosition.timeScale = BitReader.readBits(16, data);
                if (BitPosition.timeScale > 1) {
                    // Number of bits needed to hold a value below timeScale
                    timeScaleLog = VlcTable.log(new VlcTable(BitPosition.timeScale - 1));
                    // ln(timeScale - 1)/ln(2), truncated, plus 1. For example, timeScale 30 gives
                    // 4.858, so 5 bits.
                    BitPosition.timeIncrementBits = (int) timeScaleLog.divide(VlcTable.LN2).toLong() + 1;
                    // Example: timeScale 2 gives the log of 1, which is 0, so the width is 0 + 1 =
                    // 1 bit.
                    if (BitPosition.timeIncrementBits < 1) {
                        BitPosition.timeIncrementBits = 1;
                    }
                } else {
                    BitPosition.timeIncrementBits = 1;
                }
                BitReader.skipBits(1);
                BitPosition.fixedRateFlag = BitReader.readBit(data);
                if (BitPosition.fixedRateFlag == 1) {
                    // This field's width depends on timeIncrementBits computed just above, so the order
                    // matters.
                    BitReader.skipBits(BitPosition.timeIncrementBits);
                }
                if (BitPosition.shape != 2) {
                    if (BitPosition.shape == 0) {
                        BitReader.skipBits(1);
                        BitPosition.width = BitReader.readBits(13, data);
                        BitReader.skipBits(1);
                        BitPosition.height = BitReader.readBits(13, data);
                        BitReader.skipBits(1);
                    }
                    // interlaced later decides whether the frame header reads alternateScan.
                    BitPosition.interlaced = BitReader.readBit(data);
                    BitReader.readBit(data);
                    // One bit when versionId is 1, otherwise two.
                    BitPosition.spriteEnable = BitReader.readBits(BitPosition.versionId == 1 ? 1 : 2, data);
                    // For spriteEnable 1 this skips 56, 9 and 1 bits, 66 in all; for 2 only the
                    // 9-bit field is skipped; for 0 and 3 nothing is skipped.
                    if (BitPosition.spriteEnable == 1 || BitPosition.spriteEnable == 2) {
                        if (BitPosition.spriteEnable != 2) {
                            BitReader.skipBits(56);
                        }
                        BitReader.skipBits(9);
                        if (BitPosition.spriteEnable != 2) {
                            BitReader.skipBits(1);
                        }
                    }
                    if (BitPosition.versionId != 1 && BitPosition.shape != 0) {
                        BitReader.skipBits(1);
                    }
                    // quantPrecision defaults to 5 bits; when the flag is set it comes from a
                    // 4-bit field and can be 0, and then the frame header reads no quantiser.
                    BitPosition.not8BitFlag = BitReader.readBit(data);
                    if (BitPosition.not8BitFlag == 1) {
                        BitPosition.quantPrecision = BitReader.readBits(4, data);
                        BitReader.skipBits(4);
                    } else {
                        BitPosition.quantPrecision = 5;
                    }
                    if (BitPosition.shape == 3) {
                        BitReader.skipBits(3);
                    }
                    BitPosition.quantType = BitReader.readBit(data);
                    // Only the two matrix flags are kept; with shape 3, a set quantType ends the
                    // call with false.
                    if (BitPosition.quantType != 0) {
                        BitPosition.intraMatrixFlag = BitReader.readBit(data);
                        BitPosition.interMatrixFlag = BitReader.readBit(data);
                        if (BitPosition.shape == 3) {
                            return false;
                        }
                    }
                    if (BitPosition.versionId != 1) {
                        BitReader.skipBits(1);
                    }
                    BitPosition.complexityDisable = BitReader.readBit(data);
                    // Complexity estimation fields: a 2-bit method, then flag bits, each of which
                    // gates a fixed-size skip when it is 0. The frame header reads the same layout
                    // again when complexityDisable is 0.
                    if (BitPosition.complexityDisable == 0) {
                        int method;
                        if ((method = BitReader.readBits(2, data)) == 0 || method == 1) {
                            if (BitReader.readBit(data) == 0) {
                                BitReader.skipBits(6);
                            }
                            if (BitReader.readBit(data) == 0) {
                                BitReader.skipBits(4);
                            }
                        }
                        BitReader.skipBits(1);
                        if (BitReader.readBit(data) == 0) {
                            BitReader.skipBits(4);
                        }
                        if (BitReader.readBit(data) == 0) {
                            BitReader.skipBits(6);
                        }
                        BitReader.skipBits(1);
                        // Short-circuit evaluation means this extra flag bit is read only for
                        // method 1; for any other method nothing is consumed here.
                        if (method == 1 && BitReader.readBit(data) == 0) {
                            BitReader.skipBits(2);
                        }
                    }
                    BitReader.skipBits(1);
                    BitPosition.partitionFlag = BitReader.readBit(data);
                    if (BitPosition.partitionFlag == 1) {
                        BitReader.skipBits(1);
                    }
                    // For versionId 1 these two flags are not present in the stream and are forced
                    // to 0, so the frame header skips the fields they gate.
                    if (BitPosition.versionId != 1) {
                        BitPosition.newpredEnable = BitReader.readBit(data);
                        if (BitPosition.newpredEnable == 1) {
                            BitReader.skipBits(3);
                        }
                        BitPosition.reducedResolutionEnable = BitReader.readBit(data);
                    } else {
                        BitPosition.newpredEnable = 0;
                        BitPosition.reducedResolutionEnable = 0;
                    }
                    BitPosition.scalabilityFlag = BitReader.readBit(data);
                    // Scalable streams are not handled: the extra bits are stepped over and the
                    // call returns false.
                    if (BitPosition.scalabilityFlag == 1) {
                        BitReader.skipBits(27);
                        if (BitPosition.shape == 1) {
                            BitReader.skipBits(22);
                        }
                        return false;
                    }
                } else {
                    // With versionId 1, scalabilityFlag is not read on this path and keeps the
                    // value it already had.
                    if (BitPosition.versionId != 1) {
                        BitPosition.scalabilityFlag = BitReader.readBit(data);
                        if (BitPosition.scalabilityFlag == 1) {
                            BitReader.skipBits(24);
                            return false;
                        }
                    }
                    BitReader.skipBits(1);
                }
            } else if (startCode == 435) {
                // This code and the 24 bits after it are stepped over as one 56-bit skip.
                BitReader.skipBits(56);
            } else {
                if (startCode == 438) {
                    BitReader.skipBits(32);
                    // vopCodingType is a 2-bit value from 0 to 3; isIntraCoded treats only 0 as
                    // intra.
                    BitPosition.vopCodingType = BitReader.readBits(2, data);
                    BitPosition.moduloTimeBase = 0;
                    // Counts leading 1 bits and consumes the 0 that ends them; for example, the
                    // bits 1, 1, 0 leave moduloTimeBase at 2.
                    while (BitReader.readBit(data) == 1) {
                        BitPosition.moduloTimeBase++;
                    }
                    BitReader.skipBits(1);
                    if (BitPosition.timeIncrementBits != 0) {
                        // The time increment is read at the width derived from timeScale and then
                        // dropped, so this width must match the one set by an earlier
                        // sequence-level header.
                        BitReader.readBits(BitPosition.timeIncrementBits, data);
                    }
                    BitReader.skipBits(1);
                    BitPosition.vopCoded = BitReader.readBit(data);
                    // An uncoded frame ends the call with false, but the fields already read for
                    // this frame stay set.
                    if (BitPosition.vopCoded == 0) {
                        return false;
                    }
                    if (BitPosition.newpredEnable == 1) {
                        // Example: timeIncrementBits 5 gives 8 bits; 14 would give 17, which is
                        // capped at 15.
                        BitPosition.vopIdBits = BitPosition.timeIncrementBits + 3;
                        if (BitPosition.vopIdBits > 15) {
                            BitPosition.vopIdBits = 15;
                        }
                        BitReader.skipBits(BitPosition.vopIdBits);
                        BitPosition.vopIdForPredictionFlag = BitReader.readBit(data);
                        if (BitPosition.vopIdForPredictionFlag == 1) {
                            BitReader.skipBits(BitPosition.vopIdBits);
                        }
                        BitReader.skipBits(1);
                    }
                    // && binds tighter than ||, so the bit is skipped for type 1, or for type 3
                    // only when spriteEnable is 2.
                    if (BitPosition.shape != 2 && (BitPosition.vopCodingType == 1 || BitPosition.vopCodingType == 3 && BitPosition.spriteEnable == 2)) {
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.reducedResolutionEnable == 1 && BitPosition.shape == 0 && (BitPosition.vopCodingType == 0 || BitPosition.vopCodingType == 1)) {
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.shape != 0) {
                        if (BitPosition.spriteEnable != 1 || BitPosition.vopCodingType != 0) {
                            BitReader.skipBits(56);
                        }
                        BitReader.skipBits(1);
                        BitPosition.constantAlphaFlag = BitReader.readBit(data);
                        if (BitPosition.constantAlphaFlag != 0) {
                            BitReader.skipBits(8);
                        }
                    }
                    // Everything below, including the quantiser, is read only when shape is not 2.
                    if (BitPosition.shape != 2) {
                        if (BitPosition.complexityDisable == 0) {
                            int method;
                            if ((method = BitReader.readBits(2, data)) == 0 || method == 1) {
                                if (BitReader.readBit(data) == 0) {
                                    BitReader.skipBits(6);
                                }
                                if (BitReader.readBit(data) == 0) {
                                    BitReader.skipBits(4);
                                }
                            }
                            BitReader.skipBits(1);
                            if (BitReader.readBit(data) == 0) {
                                BitReader.skipBits(4);
                            }
                            if (BitReader.readBit(data) == 0) {
                                BitReader.skipBits(6);
                            }
                            BitReader.skipBits(1);
                            if (method == 1 && BitReader.readBit(data) == 0) {
                                BitReader.skipBits(2);
                            }
                        }
                        // Three bits give an index of 0..7, so intraDcVlcThresholds needs eight entries.
                        BitPosition.intraDcVlcThreshold = ScanOrderTable.intraDcVlcThresholds[BitReader.readBits(3, data)];
                        // Reset first so that a non-interlaced frame never inherits an earlier
                        // value.
                        BitPosition.alternateScan = 0;
                        if (BitPosition.interlaced == 1) {
                            BitReader.skipBits(1);
                            BitPosition.alternateScan = BitReader.readBit(data);
                        }
                        // With quantPrecision 0, quantiser keeps its previous value. It is then forced
                        // to at least 1.
                        if (BitPosition.quantPrecision > 0) {
                            BitPosition.quantiser = BitReader.readBits(BitPosition.quantPrecision, data);
                        }
                        if (BitPosition.quantiser < 1) {
                            BitPosition.quantiser = 1;
                        }
                        // Type 0 skips neither 3-bit field, type 2 skips both, and types 1 and 3
                        // skip one.
                        if (BitPosition.vopCodingType != 0) {
                            BitReader.skipBits(3);
                        }
                        if (BitPosition.vopCodingType == 2) {
                            BitReader.skipBits(3);
                        }
                        if (BitPosition.scalabilityFlag == 0 && BitPosition.shape != 0 && BitPosition.vopCodingType != 0) {
                            BitReader.skipBits(1);
                        }
                    }
                    // vopCodingType is left set here for isIntraCoded.
                    return true;
                }
                if (startCode == 434) {
                    BitReader.skipBits(32);
                    byte[] userData = new byte[256];
                    // The first byte after the code is looked at but not consumed, so the loop
                    // meets it again as the high byte of its 16-bit look.
                    userData[0] = (byte) BitReader.showBits(8, data);
                    int index = 1;
                    while (true) {
                        if (index >= 256) {
                            break;
                        }
                        // Takes the low byte of a 16-bit look, which is the byte after the current
                        // position. The loop stops at 256 entries or when that byte is 0, and it
                        // advances one byte per stored entry.
                        userData[index] = (byte) (BitReader.showBits(16, data) & 0xff);
                        if (userData[index] == 0) {
                            break;
                        }
                        BitReader.skipBits(8);
                        index++;
                    }
                } else {
                    // For any other value the look result is dropped and the scan moves on by one
                    // byte to try the next position.
                    BitReader.showBits(24, data);
                    BitReader.skipBits(8);
                }
            }
            // End of data is checked only after a branch has run, using the byte index.
            if (BitPosition.byteIndex >= data.length) {
                return false;
            }
        }
    }

    /**
     * True only when the last frame header read had vopCodingType 0; this reads static state, so
     * it has meaning only after parseSequence has read a frame header.
     */
    public static boolean isIntraCoded() {
        if (BitPosition.vopCodingType == 0) {
            return true;
        }
        return false;
    }
}
