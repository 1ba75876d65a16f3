package decoder.mp4;

public final class Mp4Parser {
    public static VlcTable scaledValue;

    /**
     * Scans the byte array for headers and returns true only after the branch that reads a coded
     * entry completes. It returns false on running off the end or on an unsupported flag
     * combination. All results go into static BitPosition fields.
     */
    public static boolean parseSequence(byte[] byArray) {
        // Position state is shared and static, so each call restarts from bit 0.
        BitPosition.alignmentBits = 0;
        BitPosition.bitsConsumed = 0;
        while (true) {
            // Advance to the next byte boundary
            if (BitPosition.alignmentBits % 8 != 0) {
                BitReader.skipBits(1);
                continue;
            }
            int n;
            // Peeks 32 bits without consuming them; each branch skips what it handles.
            if ((n = BitReader.showBits(32, byArray)) == 432) {
                BitReader.skipBits(32);
                BitReader.readBits(8, byArray);
            } else if (n == 433) {
                BitReader.skipBits(32);
            } else if (n == 437) {
                BitReader.skipBits(32);
                BitPosition.aspectFlag = BitReader.readBit(byArray);
                if (BitPosition.aspectFlag == 1) {
                    BitPosition.aspectRatio = BitReader.readBits(4, byArray);
                    BitReader.skipBits(3);
                } else {
                    BitPosition.aspectRatio = 1;
                }
                if (BitReader.readBits(4, byArray) != 1) {
                    return false;
                }
                if (BitReader.readBits(1, byArray) == 1) {
                    BitReader.skipBits(4);
                    if (BitReader.readBits(1, byArray) == 1) {
                        BitReader.skipBits(24);
                    }
                }
            } else if ((n & 0xFFFFFFE0) == 256) {
                // The mask matches the 32 values 256..287.
                BitReader.skipBits(32);
            } else if ((n & 0xFFFFFFF0) == 288) {
                // The mask matches the 16 values 288..303.
                BitReader.skipBits(41);
                BitPosition.aspectFlag = BitReader.readBit(byArray);
                if (BitPosition.aspectFlag == 1) {
                    BitPosition.aspectRatio = BitReader.readBits(4, byArray);
                    BitReader.skipBits(3);
                } else {
                    BitPosition.aspectRatio = 1;
                }
                BitPosition.vopSizeCode = BitReader.readBits(4, byArray);
                if (BitPosition.vopSizeCode == 15) {
                    BitReader.skipBits(16);
                }
                BitPosition.quantFlag = BitReader.readBit(byArray);
                if (BitPosition.quantFlag == 1) {
                    BitReader.skipBits(3);
                    BitPosition.matrixFlag = BitReader.readBit(byArray);
                    if (BitPosition.matrixFlag == 1) {
                        BitReader.skipBits(79);
                    }
                }
                BitPosition.shapeType = BitReader.readBits(2, byArray);
                if (BitPosition.shapeType == 1 && BitPosition.aspectRatio == 1) {
                    BitReader.skipBits(4);
                }
                BitReader.skipBits(1);
                BitPosition.timeScale = BitReader.readBits(16, byArray);
                if (BitPosition.timeScale > 1) {
                    // Number of bits needed to hold a value below timeScale
                    scaledValue = VlcTable.sqrt(new VlcTable(BitPosition.timeScale));
                    // ln(timeScale)/ln(2), truncated, plus 1. For example, timeScale 30 gives
                    // 4.907, so 5 bits.
                    BitPosition.timeBits = (int) scaledValue.divide(VlcTable.SQRT2).toLong() + 1;
                    if (BitPosition.timeBits < 1) {
                        BitPosition.timeBits = 1;
                    }
                } else {
                    BitPosition.timeBits = 1;
                }
                BitReader.skipBits(1);
                BitPosition.fixedRateFlag = BitReader.readBit(byArray);
                if (BitPosition.fixedRateFlag == 1) {
                    // This field's width depends on timeBits computed just above, so the order
                    // matters.
                    BitReader.skipBits(BitPosition.timeBits);
                }
                if (BitPosition.shapeType != 2) {
                    if (BitPosition.shapeType == 0) {
                        BitReader.skipBits(1);
                        BitPosition.width = BitReader.readBits(13, byArray);
                        BitReader.skipBits(1);
                        BitPosition.height = BitReader.readBits(13, byArray);
                        BitReader.skipBits(1);
                    }
                    BitPosition.quantPrecisionFlag = BitReader.readBit(byArray);
                    BitReader.readBit(byArray);
                    // One bit when aspectRatio is 1, otherwise two.
                    BitPosition.chromaFormat = BitReader.readBits(BitPosition.aspectRatio == 1 ? 1 : 2, byArray);
                    if (BitPosition.chromaFormat == 1 || BitPosition.chromaFormat == 2) {
                        if (BitPosition.chromaFormat != 2) {
                            BitReader.skipBits(56);
                        }
                        BitReader.skipBits(9);
                        if (BitPosition.chromaFormat != 2) {
                            BitReader.skipBits(1);
                        }
                    }
                    if (BitPosition.aspectRatio != 1 && BitPosition.shapeType != 0) {
                        BitReader.skipBits(1);
                    }
                    BitPosition.sizeBitsFlag = BitReader.readBit(byArray);
                    if (BitPosition.sizeBitsFlag == 1) {
                        BitPosition.sizeBits = BitReader.readBits(4, byArray);
                        BitReader.skipBits(4);
                    } else {
                        BitPosition.sizeBits = 5;
                    }
                    if (BitPosition.shapeType == 3) {
                        BitReader.skipBits(3);
                    }
                    BitPosition.quantMatrixFlag = BitReader.readBit(byArray);
                    if (BitPosition.quantMatrixFlag != 0) {
                        BitPosition.intraMatrixFlag = BitReader.readBit(byArray);
                        BitPosition.interMatrixFlag = BitReader.readBit(byArray);
                        if (BitPosition.shapeType == 3) {
                            return false;
                        }
                    }
                    if (BitPosition.aspectRatio != 1) {
                        BitReader.skipBits(1);
                    }
                    BitPosition.quantType = BitReader.readBit(byArray);
                    if (BitPosition.quantType == 0) {
                        int method;
                        if ((method = BitReader.readBits(2, byArray)) == 0 || method == 1) {
                            if (BitReader.readBit(byArray) == 0) {
                                BitReader.skipBits(6);
                            }
                            if (BitReader.readBit(byArray) == 0) {
                                BitReader.skipBits(4);
                            }
                        }
                        BitReader.skipBits(1);
                        if (BitReader.readBit(byArray) == 0) {
                            BitReader.skipBits(4);
                        }
                        if (BitReader.readBit(byArray) == 0) {
                            BitReader.skipBits(6);
                        }
                        BitReader.skipBits(1);
                        if (method == 1 && BitReader.readBit(byArray) == 0) {
                            BitReader.skipBits(2);
                        }
                    }
                    BitReader.skipBits(1);
                    BitPosition.partitionFlag = BitReader.readBit(byArray);
                    if (BitPosition.partitionFlag == 1) {
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.aspectRatio != 1) {
                        BitPosition.extensionFlag = BitReader.readBit(byArray);
                        if (BitPosition.extensionFlag == 1) {
                            BitReader.skipBits(3);
                        }
                        BitPosition.ext2Flag = BitReader.readBit(byArray);
                    } else {
                        BitPosition.extensionFlag = 0;
                        BitPosition.ext2Flag = 0;
                    }
                    BitPosition.intraDcFlag = BitReader.readBit(byArray);
                    if (BitPosition.intraDcFlag == 1) {
                        BitReader.skipBits(27);
                        if (BitPosition.shapeType == 1) {
                            BitReader.skipBits(22);
                        }
                        return false;
                    }
                } else {
                    if (BitPosition.aspectRatio != 1) {
                        BitPosition.intraDcFlag = BitReader.readBit(byArray);
                        if (BitPosition.intraDcFlag == 1) {
                            BitReader.skipBits(24);
                            return false;
                        }
                    }
                    BitReader.skipBits(1);
                }
            } else if (n == 435) {
                BitReader.skipBits(56);
            } else {
                if (n == 438) {
                    BitReader.skipBits(32);
                    BitPosition.predType = BitReader.readBits(2, byArray);
                    BitPosition.loopCount = 0;
                    // Counts 1 bits until the first 0 bit.
                    while (BitReader.readBit(byArray) == 1) {
                        BitPosition.loopCount++;
                    }
                    BitReader.skipBits(1);
                    if (BitPosition.timeBits != 0) {
                        BitReader.readBits(BitPosition.timeBits, byArray);
                    }
                    BitReader.skipBits(1);
                    BitPosition.vopCoded = BitReader.readBit(byArray);
                    if (BitPosition.vopCoded == 0) {
                        return false;
                    }
                    if (BitPosition.extensionFlag == 1) {
                        // Capped at 15 bits.
                        BitPosition.fcodeLen = BitPosition.timeBits + 3;
                        if (BitPosition.fcodeLen > 15) {
                            BitPosition.fcodeLen = 15;
                        }
                        BitReader.skipBits(BitPosition.fcodeLen);
                        BitPosition.fcodeFlag = BitReader.readBit(byArray);
                        if (BitPosition.fcodeFlag == 1) {
                            BitReader.skipBits(BitPosition.fcodeLen);
                        }
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.shapeType != 2 && (BitPosition.predType == 1 || BitPosition.predType == 3 && BitPosition.chromaFormat == 2)) {
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.ext2Flag == 1 && BitPosition.shapeType == 0 && (BitPosition.predType == 0 || BitPosition.predType == 1)) {
                        BitReader.skipBits(1);
                    }
                    if (BitPosition.shapeType != 0) {
                        if (BitPosition.chromaFormat != 1 || BitPosition.predType != 0) {
                            BitReader.skipBits(56);
                        }
                        BitReader.skipBits(1);
                        BitPosition.hasRoundingFlag = BitReader.readBit(byArray);
                        if (BitPosition.hasRoundingFlag != 0) {
                            BitReader.skipBits(8);
                        }
                    }
                    if (BitPosition.shapeType != 2) {
                        if (BitPosition.quantType == 0) {
                            int method;
                            if ((method = BitReader.readBits(2, byArray)) == 0 || method == 1) {
                                if (BitReader.readBit(byArray) == 0) {
                                    BitReader.skipBits(6);
                                }
                                if (BitReader.readBit(byArray) == 0) {
                                    BitReader.skipBits(4);
                                }
                            }
                            BitReader.skipBits(1);
                            if (BitReader.readBit(byArray) == 0) {
                                BitReader.skipBits(4);
                            }
                            if (BitReader.readBit(byArray) == 0) {
                                BitReader.skipBits(6);
                            }
                            BitReader.skipBits(1);
                            if (method == 1 && BitReader.readBit(byArray) == 0) {
                                BitReader.skipBits(2);
                            }
                        }
                        // Three bits give an index of 0..7, so scanOrder needs eight entries.
                        BitPosition.scanTable = ScanOrderTable.scanOrder[BitReader.readBits(3, byArray)];
                        BitPosition.gmcPoints = 0;
                        if (BitPosition.quantPrecisionFlag == 1) {
                            BitReader.skipBits(1);
                            BitPosition.gmcPoints = BitReader.readBit(byArray);
                        }
                        // With sizeBits 0, readCount keeps its previous value. It is then forced
                        // to at least 1.
                        if (BitPosition.sizeBits > 0) {
                            BitPosition.readCount = BitReader.readBits(BitPosition.sizeBits, byArray);
                        }
                        if (BitPosition.readCount < 1) {
                            BitPosition.readCount = 1;
                        }
                        if (BitPosition.predType != 0) {
                            BitReader.skipBits(3);
                        }
                        if (BitPosition.predType == 2) {
                            BitReader.skipBits(3);
                        }
                        if (BitPosition.intraDcFlag == 0 && BitPosition.shapeType != 0 && BitPosition.predType != 0) {
                            BitReader.skipBits(1);
                        }
                    }
                    // predType is left set here for isIntraCoded.
                    return true;
                }
                if (n == 434) {
                    BitReader.skipBits(32);
                    byte[] userData = new byte[256];
                    userData[0] = (byte) BitReader.showBits(8, byArray);
                    int n8 = 1;
                    while (true) {
                        if (n8 >= 256) {
                            break;
                        }
                        // Peeks 16 bits but keeps only the low byte, which is the byte after the
                        // current position. A zero byte ends the copy, and at most 256 bytes are
                        // taken.
                        userData[n8] = (byte) (BitReader.showBits(16, byArray) & 0xff);
                        if (userData[n8] == 0) {
                            break;
                        }
                        BitReader.skipBits(8);
                        n8++;
                    }
                } else {
                    // An unrecognised word advances by one byte, so the scan can find a header at
                    // any byte offset.
                    BitReader.showBits(24, byArray);
                    BitReader.skipBits(8);
                }
            }
            // End of data is checked only after a branch has run, using the byte index of bits
            // consumed.
            if (BitPosition.bitsConsumed >> 3 >= byArray.length) {
                return false;
            }
        }
    }

    public static boolean isIntraCoded() {
        if (BitPosition.predType == 0) {
            return true;
        }
        return false;
    }
}
