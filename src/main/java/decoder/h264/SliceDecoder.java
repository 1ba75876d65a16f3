/*
 * Decodes an H.264 byte stream of 00 00 01 start-code-delimited NAL units into the luma and chroma
 * planes held in FrameBuffers. decodeStream finds each NAL, unescapes its payload in place and
 * dispatches on its type: SPS and PPS fill the single shared parameter sets, and slice types 1 and
 * 5 run decodeSliceHeader and then a raster loop over macroblocks. Each macroblock is parsed by
 * decodeMacroblock into shared coefficient, intra-mode and non-zero-count caches, then
 * reconstructMacroblock predicts it, adds the inverse-transformed residual and, if enabled,
 * deblocks its left and top edges. Almost all state is static and shared through DecoderState,
 * FrameBuffers and the scratch arrays here, so the constructor and setInterlaced must run before
 * decodeStream. Non-intra macroblock types are not reconstructed differently; parsing only prints
 * a message for them.
 */
package decoder.h264;

/**
 * Parses H.264 NAL units (SPS, PPS and intra slices) and reconstructs the decoded macroblocks into the YUV planes.
 */
public final class SliceDecoder {
	// decoder states, for consulting.
	static DecoderState state;
	/**
	 * Incremented once at the end of every reconstructMacroblock call; nothing in this class
	 * resets it, so it counts across streams and resets.
	 */
	public static int decodedMbCount = 0;
	/**
	 * When true, decodeSliceData ends a slice after half of the picture's macroblock rows instead
	 * of all of them.
	 */
	private static boolean interlaced = false;
	// [0] = unescaped NAL length, [1] = bytes to advance in the input stream
	private static int[] nalRange;
	// largest frame size in macroblocks allowed by the H.264 levels
	private static final int MAX_FRAME_MBS = 139264;

	/**
	 * Assigns the static state, so constructing a second instance replaces the decoder state seen
	 * by every caller and by all the static methods.
	 */
	public SliceDecoder() {
		state = new DecoderState();
		H264Dsp.initClipTable();
		// Two-slot output buffer reused by unescapeNal for every NAL unit in decodeStream.
		nalRange = new int[2];
	}

	/**
	 * Besides the flag, builds the VLC tables and dequantisation scale tables that decodeResidual
	 * and reconstructMacroblock read, so it belongs before the first decodeStream call.
	 */
	public static void setInterlaced(boolean flag) {
		VlcTables.init();
		SliceDecoder.initScaleTables();
		SliceDecoder.interlaced = flag;
	}

	/**
	 * Walks the whole buffer once; data is modified in place, because unescapeNal copies each
	 * unescaped payload over its escaped bytes.
	 */
	public final void decodeStream(byte[] data) {

		int byteOffset = 0;
		// Zero slices makes the first slice header of this call allocate a fresh PictureState.
		state.sliceCount = 0;

		main_loop: while (true) {
			// looking for the next NAL unit.
			while (byteOffset + 3 < data.length) {
				// Byte-wise scan for the 00 00 01 start code; the bound keeps room for the three
				// code bytes plus at least the NAL header byte, e.g. with 10 bytes the last offset
				// tested is 6.
				if (data[byteOffset] == 0 && data[byteOffset + 1] == 0 && data[byteOffset + 2] == 1) {
					break;
				}
				byteOffset++;
			}
			// no further start code, the loop will be ended.
			if (byteOffset + 3 >= data.length) {
				// Reached when no complete start code remains; a trailing NAL that was already
				// processed ends the loop here on the next pass.
				break;
			}

			// Now points at the one-byte NAL header that unescapeNal parses.
			byteOffset += 3;
			/*
			 * find the end of NAL unit, remove the emulation_prevention_three_bytes. Because we do not want the
			 * remaining bits to affect the following ExpGolombReader.readUe() calculation, we need to know the exact bit
			 * of this NAL's end
			 */
			unescapeNal(data, byteOffset, nalRange);
			// Steps past the header byte, so byteOffset is the start of the unescaped payload; the
			// header byte is counted in nalRange[1], hence the decrement.
			byteOffset++;
			nalRange[1]--;
			// trim trailing zero bytes
			while (data[byteOffset + nalRange[0] - 1] == 0 && nalRange[0] > 1) {
				nalRange[0]--;
			}
			// Bit count up to and including the stop bit, measured from the payload start: 5 bytes
			// ending in 0x80 give 8*5 - 7 = 33. Slice and PPS parsing compare the reader position
			// with this to know where real data ends.
			int nalBitStop = 8 * nalRange[0] - findLowestSetBit(data[byteOffset + nalRange[0] - 1]);

			switch (state.nalUnitType) {
			case 7: // SPS
				BitReader.setBuffer(data, byteOffset);
				parseSps();
				break;
			case 8: // PPS
				BitReader.setBuffer(data, byteOffset);
				parsePps(nalBitStop);
				break;
			case 1: // non-IDR slice
			case 5: // IDR slice
				BitReader.setBuffer(data, byteOffset);
				// A rejected slice header stops decoding the rest of the stream, not just this NAL
				// unit.
				if (!decodeSliceHeader()) {
					break main_loop;
				}
				decodeSliceData(nalBitStop);
				break;
			default:
				break;
			}
			// Skips the bytes the NAL occupied in the original (escaped) stream, which can exceed
			// the unescaped length.
			byteOffset += nalRange[1];
		}
	}

	/**
	 * Index of the least significant set bit, e.g. 0x28 gives 3 and 0x80 gives 7; the int widening
	 * sign-extends, but the arithmetic shift still reaches the bit. A zero byte gives 0.
	 */
	private static int findLowestSetBit(byte b) {
		int val = b;
		for (int i = 0; i < 9; i++) {
			if ((val & 1) != 0) {
				return i;
			}
			val = val >> 1;
		}
		return 0;
	}

	/**
	 * Reads the NAL header at pos and unescapes the NAL payload in place. consumed[0] receives the payload length after
	 * removal of escapes, consumed[1] the number of bytes consumed.
	 */
	private static void unescapeNal(final byte[] data, int pos, final int[] consumed) {
		// i walks the source while len2 counts bytes written to the unescaped copy; nalLen starts
		// as everything after pos and is cut down when a following start code is seen.
		int i = 0, j = 0;
		int nalLen = data.length - pos;
		int len2 = 0;
		// the first byte is the NAL header
		state.nalRefIdc = data[pos] >> 5;
		// The low five header bits are the NAL type and the bits above them the reference
		// indicator; decodeStream switches on the type.
		state.nalUnitType = data[pos] & 31;
		pos++;
		nalLen--;

		// Tests only every second byte for zero, which is enough to catch any 00 00 pair; on a hit
		// the index steps back one when the previous byte is also zero so j lands on the pair's
		// first byte.
		for (j = 0; j + 1 < nalLen; j += 2) {
			if (data[pos + j] != 0) {
				continue;
			}
			if (j > 0 && data[pos + j - 1] == 0) {
				j--;
			}
			// A pair followed by 03 is an escape, so scanning stops and the copy loop handles it;
			// followed by 00, 01 or 02 it starts the next NAL, so the payload is cut at j.
			if (j + 2 < nalLen && data[pos + j + 1] == 0 && (data[pos + j + 2] & 0xFF) <= 3) {
				if (data[pos + j + 2] != 3) {
					// next start code found, set our new len
					nalLen = j;
				}
				break;
			}
		}
		// Taken when no 00 00 0x sequence was found and also after a start code, since then j
		// equals the shortened nalLen; the payload is used in place and one extra byte is counted
		// for the header.
		if (j >= nalLen - 1) { // no escape sequence
			consumed[0] = nalLen;
			consumed[1] = nalLen + 1;
			return;
		}
		// remove the emulation_prevention_three_bytes
		byte[] tmpStorage = new byte[nalLen];

		while (i < nalLen) {
			// Copies ordinary bytes, including any 00 00 pair too close to the end to have a third
			// byte.
			if (i + 2 >= nalLen || data[pos + i] != 0 || data[pos + i + 1] != 0 || (data[pos + i + 2] & 0xFF) > 3) {
				tmpStorage[len2++] = data[pos + i++];
				continue;
			}
			// 00 00 followed by 00, 01 or 02 marks the next start code and ends the payload.
			if (data[pos + i + 2] != 3) {
				break;
			}
			// 00 00 03 keeps the two zeros and drops the 03, e.g. 12 00 00 03 01 becomes 12 00 00
			// 01.
			tmpStorage[len2++] = 0;
			tmpStorage[len2++] = 0;
			i += 3;
		}

		// consumed[1] below is the escaped extent (dropped 03 bytes included) plus the header
		// byte, which is what decodeStream must advance by.
		consumed[0] = len2;
		// byteAdvance
		consumed[1] = i + 1;
		// Writes the shorter payload back over the escaped bytes starting at pos, which is the
		// offset BitReader is later pointed at.
		System.arraycopy(tmpStorage, 0, data, pos, len2);
	}

	// ------------------------------------------------------------------------
	// SPS AND PPS NAL UNIT PARSING
	// ------------------------------------------------------------------------
	private void parseSps() {

		// Reads the SPS fields in bitstream order; a value outside the accepted ranges returns
		// early, and only fields after the size checks are committed to state.sps together.
		int i = 0;

		// Profile and level are read and discarded, only to advance the reader.
		BitReader.readBits(8); // profile_idc
		BitReader.skipBits(8); // constraint flags
		BitReader.readBits(8); // level_idc
		// The SPS id is range-checked but not kept; every accepted SPS overwrites the single
		// state.sps.
		if ((i = ExpGolombReader.readUe()) >= 32) {
			return;
		}

		SequenceParams sps = state.sps;

		// Stored as a bit count, e.g. an encoded 0 gives 4-bit frame numbers; a stored zero
		// therefore means no SPS got this far, which decodeSliceHeader checks.
		sps.log2MaxFrameNum = ExpGolombReader.readUe() + 4;

		sps.pocType = ExpGolombReader.readUe();
		if (sps.pocType == 0) {
			sps.log2MaxPocLsb = ExpGolombReader.readUe() + 4;
		} else if (sps.pocType == 1) {
			System.out.println("sps.poc_type == 1, under implemented...");
		} else if (sps.pocType != 2) {
			// Only picture order count types 0, 1 and 2 are accepted.
			return;
		}

		ExpGolombReader.readUe(); // num_ref_frames

		BitReader.readBit(); // gaps_in_frame_num_allowed_flag

		// Sizes are coded minus one, so both are at least 1 for any non-negative read.
		int widthMbs = ExpGolombReader.readUe() + 1;
		int heightMbs = ExpGolombReader.readUe() + 1;
		// frame_mbs_only_flag; mb_adaptive_frame_field_flag exists in the stream only when it is
		// 0.
		int frameMbsOnly = BitReader.readBit();
		int mbAff;
		if (frameMbsOnly == 0) {
			mbAff = BitReader.readBit();
		} else {
			mbAff = 0;
		}
		BitReader.readBit(); // direct_8x8_inference_flag

		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if ((i = BitReader.readBit()) != 0) { // frame_cropping_flag
			cropLeft = ExpGolombReader.readUe();
			cropRight = ExpGolombReader.readUe();
			cropTop = ExpGolombReader.readUe();
			cropBottom = ExpGolombReader.readUe();
		}

		// The product is taken in long so huge values cannot wrap past the limit; e.g. 120 x 68 =
		// 8160 macroblocks passes.
		if (widthMbs <= 0 || heightMbs <= 0 || (long) widthMbs * heightMbs > MAX_FRAME_MBS) {
			return;
		}
		// Field-coded streams (frameMbsOnly 0) count map units of two macroblock rows, so the luma
		// height doubles.
		long lumaWidth = 16L * widthMbs;
		long lumaHeight = 16L * heightMbs * (2 - frameMbsOnly);
		// Crop units are 2 luma samples horizontally and 2 * (2 - frameMbsOnly) vertically; the
		// crop must leave at least one sample, e.g. heightMbs 68 with cropBottom 4 crops 8 of 1088
		// rows, giving 1080.
		if (cropLeft < 0 || cropRight < 0 || cropTop < 0 || cropBottom < 0
				|| 2L * ((long) cropLeft + cropRight) >= lumaWidth
				|| 2L * (2 - frameMbsOnly) * ((long) cropTop + cropBottom) >= lumaHeight) {
			return;
		}

		// Dimensions and crop are written only after all checks pass, so a rejected SPS leaves the
		// previous ones in place.
		sps.widthMbs = widthMbs;
		sps.heightMbs = heightMbs;
		sps.frameMbsOnly = frameMbsOnly;
		sps.mbAff = mbAff;
		sps.cropLeft = cropLeft;
		sps.cropRight = cropRight;
		sps.cropTop = cropTop;
		sps.cropBottom = cropBottom;

		if ((i = BitReader.readBit()) != 0) // vui_parameters_present_flag
		{
			parseVui(sps);
		}
	}

	/**
	 * Reads the VUI fields to move the reader past them; only bitstream_restriction_flag and
	 * max_dec_frame_buffering-style maxRefFrames are kept in sps.
	 */
	private void parseVui(SequenceParams sps) {

		BitReader.readBit();
		if (BitReader.readBit() == 1) {
			BitReader.skipBits(1); // overscan_appropriate_flag
		}

		if (BitReader.readBit() == 1) {
			BitReader.skipBits(4); // video_format & video_full_range_flag
			if (BitReader.readBit() == 1) {
				BitReader.skipBits(24); // colour_primaries / transfer_characteristics/ matrix_coefficients
			}
		}

		// chroma_loc_info_present_flag followed by the two sample location types.
		if (BitReader.readBit() == 1) {
			ExpGolombReader.readUe(); // top_field
			ExpGolombReader.readUe(); // bottom_field
		}

		if (BitReader.readBit() == 1) {
			BitReader.readBits(32); // num_units_in_tick
			BitReader.readBits(32); // time_scale
			BitReader.readBit(); // fixed_frame_rate_flag
		}

		// HRD parameter blocks for NAL and VCL are skipped with the same reader, and
		// low_delay_hrd_flag exists only when either is present.
		int nalHrd = BitReader.readBit();

		if (nalHrd == 1) {
			System.out.println("trouble, nal_hrd_parameters_present_flag == 1");
			skipHrdParameters(0);
		}

		int vclHrd = BitReader.readBit();
		if (vclHrd == 1) {
			System.out.println("trouble, vcl_hrd_parameters_present_flag == 1");
			skipHrdParameters(1);
		}

		if (nalHrd == 1 || vclHrd == 1) {
			System.out.println("trouble, nal_hrd_parameters_present_flag == 1 || vcl_hrd_parameters_present_flag == 1");
			BitReader.readBit(); // low_delay_hrd_flag
		}
		BitReader.readBit(); // pic_struct_present_flag

		// Stored so later code can see whether the restriction fields were present.
		sps.bitstreamRestriction = BitReader.readBit();

		if (sps.bitstreamRestriction == 1) {
			System.out.println("trouble, bitstream_restriction_flag == 1");
			BitReader.readBit(); // motion_vectors_over_pic_boundaries_flag
			ExpGolombReader.readUe(); // max_bytes_per_pic_denom
			ExpGolombReader.readUe(); // max_bits_per_mb_denom
			ExpGolombReader.readUe(); // log2_max_mv_length_horizontal
			ExpGolombReader.readUe(); // log2_max_mv_length_vertical
			sps.maxRefFrames = ExpGolombReader.readUe();
			ExpGolombReader.readUe(); // num_reorder_frames

			if (sps.maxRefFrames > 16) {
				return;
			}
		}

	}

	/**
	 * Reads and discards one hrd_parameters block; pos only labels the console message.
	 */
	private static void skipHrdParameters(int pos) {
		System.out.println("decode_hrd_parameters" + pos + ", this should never happens!!");
		int cpbCount = ExpGolombReader.readUe() + 1;
		// Two 4-bit scale fields.
		BitReader.skipBits(8); // bit_rate_scale, cpb_size_scale

		for (int i = 0; i < cpbCount; i++) {
			ExpGolombReader.readUe(); // bit_rate_value
			ExpGolombReader.readUe(); // cpb_size_value
			BitReader.readBit(); // cbr_flag
		}
		// Four 5-bit fields: three delay lengths and time_offset_length.
		BitReader.skipBits(20); // delay lengths and time_offset_length
	}

	/**
	 * Fills state.pps in bitstream order; nalBitStop is used only to report unread trailing bits.
	 */
	private static void parsePps(int nalBitStop) {
		int i = 0;

		// The PPS id is range-checked but not kept, so every PPS overwrites the single state.pps.
		if ((i = ExpGolombReader.readUe()) >= 256) {
			return;
		}

		PictureParams pps = state.pps;

		if ((i = ExpGolombReader.readUe()) >= 32) {
			return; // sps_id
		}
		pps.spsId = i;

		// The entropy coding flag is read but ignored; residuals are always parsed as CAVLC in
		// decodeResidual.
		BitReader.readBit(); // entropy_coding_mode_flag

		pps.picOrderPresent = BitReader.readBit(); // pic_order_present

		// Stored coded minus one, so a value of 0 left in pps means no PPS has been parsed;
		// decodeSliceHeader rejects that.
		pps.sliceGroupCount = ExpGolombReader.readUe() + 1;

		if (pps.sliceGroupCount > 1) {
			ExpGolombReader.readUe();
		}

		// Reference index counts for lists 0 and 1, discarded.
		ExpGolombReader.readUe();
		ExpGolombReader.readUe();

		// weighted_pred_flag, discarded.
		BitReader.readBit();

		// Two-bit weighted_bipred_idc, discarded.
		BitReader.readBits(2);

		// Initial QP is coded relative to 26, e.g. -2 gives 24; the slice QP delta is added to
		// this.
		pps.picInitQp = ExpGolombReader.readSe() + 26;

		// pic_init_qs, discarded.
		ExpGolombReader.readSe();

		pps.chromaQpOffset = ExpGolombReader.readSe();

		// When 1, each slice header carries deblocking filter parameters.
		pps.deblockingControl = BitReader.readBit();

		pps.constrainedIntra = BitReader.readBit();

		pps.redundantPicCntPresent = BitReader.readBit();

		// Marks the last used PPS as none so the next slice header records its PPS id again.
		state.lastPpsId = -1;

		// Only reports leftover bits; the remaining PPS fields are not parsed.
		if (BitReader.getPosition() < nalBitStop) {
			System.out.println("trouble, total bit passed = " + BitReader.getPosition() + ", we have more bit to passed!!");
		}

	}

	/**
	 * Parses one slice header into state and pic, allocating and sizing the picture on first use;
	 * returns false to make decodeStream stop. Only PPS id 0 is decoded; any other id reaches the
	 * final return false.
	 */
	private static boolean decodeSliceHeader() {

		int i = 0;

		// sliceCount is zeroed by decodeStream, so each call gets a new picture object for its
		// first slice.
		if (state.sliceCount == 0) { // should alloc memory for this picture
			state.pic = new PictureState();
		}

		PictureState pic = state.pic;
		// nal_ref_idc of 0 means the picture is not used for reference, which also decides whether
		// reference marking bits are read below.
		PictureState.current.reference = state.nalRefIdc != 0;

		int first_mb_in_slice = ExpGolombReader.readUe();

		state.sliceType = (char) ExpGolombReader.readUe();

		// Types 5..9 mean the same as 0..4 with all slices in the picture sharing the type, so
		// they are folded down.
		if (state.sliceType > 9) {
			System.out.println("h.slice_type > 9");
			return false;
		} else if (state.sliceType > 4) {
			state.sliceType -= 5;
		}

		// PPS id range check; the id itself then selects the branch below.
		if ((i = ExpGolombReader.readUe()) >= 256) {
			return false;
		}

		if (i == 0) {
			PictureParams pps = state.pps;
			if (pps.sliceGroupCount == 0) {
				System.out.println("pps.slice_group_count == 0 !!!!");
				return false; // "invalid slice group count"
			}

			SequenceParams sps;
			if (pps.spsId != 0) {
				System.out.println("");
				sps = new SequenceParams();
			} else {
				sps = state.sps;
			}

			// parseSps stores log2MaxFrameNum as at least 4, so zero means no usable SPS.
			if (sps.log2MaxFrameNum == 0) {
				System.out.println("sps.log2_max_frame_num == 0 !!!!");
				return false;
			}

			if (state.lastPpsId != i) {
				state.lastPpsId = i;
			}

			// Height in macroblocks doubles for field-coded streams, matching the SPS size check.
			pic.mbWidth = sps.widthMbs;
			pic.mbHeight = sps.heightMbs * (2 - sps.frameMbsOnly);

			// Crop values are in 2-sample units horizontally and 2 or 4 rows vertically, e.g. 68
			// rows with cropBottom 4 gives 1088 - 8 = 1080.
			pic.widthPx = 16 * pic.mbWidth - 2 * (sps.cropLeft + sps.cropRight);
			if (sps.frameMbsOnly == 1) {
				pic.heightPx = 16 * pic.mbHeight - 2 * (sps.cropTop + sps.cropBottom);
			} else {
				pic.heightPx = 16 * pic.mbHeight - 4 * (sps.cropTop + sps.cropBottom);
			}

			// Recomputes macroblock dimensions from the cropped size rounded up, e.g. 1080 rows
			// give (1080 + 15) / 16 = 68, then allocates the buffers once per picture object.
			if (!pic.initialized) {
				if (!computeMbDimensions(state.pic)) {
					return false;
				}
				DecoderState.allocateBuffers(state.pic);
			}

			// Per-picture buffers and block offsets are set up only for the first slice, before
			// any macroblock of the picture is decoded.
			if (state.sliceCount == 0 && !initPicture()) {
				return false;
			}

			state.frameNum = BitReader.readBits(sps.log2MaxFrameNum);

			state.mbaffShift = 0;
			// field_pic_flag is read only when fields are possible; a frame with MBAFF sets a
			// shift of 1 that doubles macroblock row numbers below.
			if (sps.frameMbsOnly == 0) {
				System.out.println("setup H264Context.mb_aff_frame, really?!?!?!?!");
				if (BitReader.readBit() != 0) { // field_pic_flag.
					BitReader.readBit(); // bottom_field_flag
				} else {
					state.mbaffShift = sps.mbAff;
				}
			}

			// Rejects a first macroblock outside the picture, also after the MBAFF shift, e.g.
			// 8160 or more in a 120 x 68 picture.
			if ((first_mb_in_slice << state.mbaffShift) >= pic.mbCount || first_mb_in_slice >= pic.mbCount) {
				System.out.println("first_mb_in_slice >= s.mb_num, really?!?!?!?!");
				return false;
			}

			// Converts the raster address to coordinates, e.g. 250 with width 120 gives mbX 10,
			// mbY 2.
			pic.mbX = first_mb_in_slice % pic.mbWidth;
			pic.mbY = first_mb_in_slice / pic.mbWidth;
			pic.mbY = pic.mbY << state.mbaffShift;

			if (state.nalUnitType == 5) { // IDR
				ExpGolombReader.readUe(); // idr_pic_id
			}

			if (sps.pocType == 0) {
				state.pocLsb = BitReader.readBits(sps.log2MaxPocLsb);
				if (pps.picOrderPresent == 1) { // pic_order_present_flag
					state.deltaPocBottom = ExpGolombReader.readSe();
					System.out.println("trouble, h.delta_poc_bottom=" + state.deltaPocBottom);
				}
			}

			// Uses pocLsb and deltaPocBottom just read, so it must follow them.
			computePoc();

			if (pps.redundantPicCntPresent == 1) { // redundant_pic_cnt_present_flag
				state.redundantPicCount = ExpGolombReader.readUe();
				System.out.println("trouble, h.redundant_pic_count=" + state.redundantPicCount);
			}

			if (PictureState.current.reference) {
				parseSliceRefInfo();
			}

			// Slice QP is the PPS initial QP plus slice_qp_delta; values above 51 reject the
			// slice.
			if ((i = pps.picInitQp + ExpGolombReader.readSe()) > 51) {
				System.out.println("s.qscale > 51 !!!!!");
				return false;
			}

			pic.qp = (byte) i;

			state.chromaQp = MbTypeTable.chromaQpOf(pps.chromaQpOffset, pic.qp);

			// Defaults to filtering on, with no alpha or beta offsets, when the PPS gives no
			// deblocking control.
			state.deblockMode = 1;
			// default values for deblocking parameters
			state.alphaOffset = 0;
			state.betaOffset = 0;

			if (pps.deblockingControl == 1) {
				if ((i = ExpGolombReader.readUe()) > 2) { // deblocking_filter_idc
					System.out.println("h.deblocking_filter > 2 !!!!!!");
					return false;
				}
				state.deblockMode = i;
				// Swaps bitstream values 0 and 1 so deblockMode 0 means off and 1 means on; 2
				// stays 2, which filterMbEdges uses to skip edges between different slices.
				if (state.deblockMode < 2) {
					state.deblockMode ^= 1;
				} // 0<->1

				if (state.deblockMode != 0) {
					// Offsets are coded halved, so they are doubled here before being added to the
					// alpha and beta table indexes.
					state.alphaOffset = ExpGolombReader.readSe() << 1;
					state.betaOffset = ExpGolombReader.readSe() << 1;
				}
			}

			// The incremented count becomes this slice's id, written to sliceOfMb for each
			// macroblock so fillCaches can tell same-slice neighbours.
			state.sliceCount++;
			return true;
		}
		// Reached for any PPS id other than 0.
		System.out.println("");
		return false;

	}

	private static void initScaleTables() {
		DecoderState.initScaleTables();
	}

	/**
	 * Derives macroblock dimensions and count from the cropped pixel size; always returns true.
	 */
	private static boolean computeMbDimensions(PictureState st) {
		st.mbHeight = (st.heightPx + 15) / 16;
		st.mbWidth = (st.widthPx + 15) / 16;
		// One extra column per row, so the index of the left neighbour of column 0 and the
		// top-right neighbour of the last column fall in a column no macroblock uses.
		st.mbStride = st.mbWidth + 1;
		st.lineCount = st.mbWidth;
		st.mbCount = st.mbWidth * st.mbHeight;

		st.initialized = true;
		return true;
	}

	/**
	 * Configures frame buffers first, then derives per-block offsets from the picture's luma and
	 * chroma strides.
	 */
	private static boolean initPicture() {
		PictureState pic = state.pic;
		if (!initMbBuffers()) {
			return false;
		}
		DecoderState.setBlockOffsets(pic.lumaStride, pic.chromaStride);
		return true;
	}

	private static boolean initMbBuffers() {
		// allocate memory for MBs.
		FrameBuffers.configure(state.pic);
		return true;
	}

	// top and bottom picture order counts
	private static int[] pocs = new int[2];

	/**
	 * Computes top and bottom picture order counts for POC type 0; prevPocLsb and prevPocMsb are
	 * reset here only for IDR slices.
	 */
	private static void computePoc() {
		MathUtil.fill(pocs, 2);
		if (state.sps.pocType == 0) {
			int max_poc_lsb = 1 << (state.sps.log2MaxPocLsb);

			if (state.nalUnitType == 5) {
				// An IDR slice restarts the MSB tracking from zero.
				state.prevPocLsb = state.prevPocMsb = 0;
			}

			// A large backward jump of the LSB means it wrapped forward: with max 16, previous 14
			// and current 2, 14 - 2 = 12 >= 8, so MSB grows by 16 and the POC is 18.
			if ((state.pocLsb < state.prevPocLsb) && ((state.prevPocLsb - state.pocLsb) >= (max_poc_lsb / 2))) {
				state.pocMsb = state.prevPocMsb + max_poc_lsb;
			} else if ((state.pocLsb > state.prevPocLsb) && ((state.prevPocLsb - state.pocLsb) < (-max_poc_lsb / 2))) {
				// The mirror case: previous 2, current 14 gives 2 - 14 = -12 < -8, so the MSB
				// drops by 16.
				state.pocMsb = state.prevPocMsb - max_poc_lsb;
			} else {
				state.pocMsb = state.prevPocMsb;
			}
			// Bottom field POC adds the delta read only when the PPS flags it.
			pocs[0] = pocs[1] = state.pocMsb + state.pocLsb;
			pocs[1] += state.deltaPocBottom;
		}
	}

	/**
	 * Reads dec_ref_pic_marking: two flags for IDR slices, otherwise only the adaptive marking
	 * flag, whose set value is just reported.
	 */
	private static void parseSliceRefInfo() {
		if (state.nalUnitType == 5) { // NAL_IDR_SLICE
			BitReader.readBit(); // no_output_of_prior_pics_flag
			BitReader.readBit(); // long_term_reference_flag
		} else {
			// adaptive_ref_pic_marking_mode_flag.
			if (BitReader.readBit() == 1) { // We don't support this
				System.out.println("h.nal_unit_type != H264Context.NAL_IDR_SLICE, x=1!!!!!!!!!!!!!!");
			}
		}
	}

	/**
	 * Decodes and reconstructs macroblocks in raster order from the slice's start position;
	 * returns true at the end of the picture or of the NAL data and false when a macroblock fails
	 * to parse. decodeStream ignores the result.
	 */
	private static boolean decodeSliceData(int nalBitStop) {
		PictureState st = state.pic;
		// In interlaced mode the slice ends at half the rows, e.g. 68 rows stop at row 34.
		int halfHeight = st.mbHeight / 2;

		while (decodeMacroblock()) {
			reconstructMacroblock();

			if (++st.mbX >= st.mbWidth) {
				st.mbX = 0;
				st.mbY++;

				if (interlaced) {
					if (st.mbY >= halfHeight) {
						return true;
					}
				} else if (st.mbY >= st.mbHeight) {
					return true;
				}
			}
			// Checked after each macroblock, so a slice ends once the reader reaches the stop bit
			// even if rows remain.
			if (BitReader.getPosition() >= nalBitStop) {
				return true;
			}
		}
		// Parsing failed; the failed macroblock is not reconstructed and the position is left on
		// it.
		return false;
	}

	/**
	 * Parses one I-slice macroblock: type, intra prediction modes, coded block pattern, QP delta
	 * and all residual blocks into DecoderState.coeffs and nzCounts, then stores its type, QP and
	 * cache edges for later neighbours. Returns false on any out-of-range value.
	 */
	private static boolean decodeMacroblock() {
		PictureState st = state.pic;
		int mb_xy = st.mbX + st.mbY * st.mbStride;
		int vlc = 0x00;
		int i = 0;

		// Coefficients are cleared before every macroblock because reconstruction reads all
		// blocks, including ones with no coded residual.
		H264Dsp.clearCoeffs(DecoderState.coeffs);
		// I-slice macroblock types are 0..25; the table then supplies the cbp, 16x16 mode and
		// class that are implied by the type.
		if ((vlc = ExpGolombReader.readUe()) > 25) {
			System.out.println("mb_type > 25 !!!!");
			return false;
		}

		byte cbp = MbTypeTable.table[vlc].cbp;
		state.intra16Mode = MbTypeTable.table[vlc].predMode;
		int mb_type = MbTypeTable.table[vlc].mbClass;
		// Recorded before fillCaches, which compares neighbours' slice ids with the current one.
		DecoderState.sliceOfMb[DecoderState.sliceBase + mb_xy] = (char) state.sliceCount;

		SliceDecoder.fillCaches(mb_type);

		if (MbTypeTable.isIntra(mb_type)) {
			if (MbTypeTable.isIntra4x4(mb_type)) {
				int pred_mode = 0;
				for (i = 0; i < 16; i++) {
					// predict based on neighbors using min()
					pred_mode = predIntraMode(i);
					// A 1 keeps the predicted mode; a 0 reads a 3-bit remainder that skips the
					// predicted value, e.g. predicted 2 with remainder 2 gives 3 and remainder 1
					// gives 1.
					if (BitReader.readBit() == 0) {
						int rem_mode = BitReader.readBits(3);
						if (rem_mode >= pred_mode) {
							pred_mode = rem_mode + 1;
						} else {
							pred_mode = rem_mode;
						}
					}
					DecoderState.intraModes[MbTypeTable.blockPos[i]] = (byte) pred_mode;
				}

				// Saves the parsed modes for right and lower neighbours before substitution by
				// checkIntra4x4PredModes.
				saveMbModes();
				if (SliceDecoder.checkIntra4x4PredModes() < 0) {
					return false;
				}

			} else {
				// Maps the 16x16 mode for missing neighbours; a negative result means the mode
				// needs samples that are not available.
				state.intra16Mode = SliceDecoder.checkIntraPredMode(state.intra16Mode);
				if (state.intra16Mode < 0) {
					return false;
				}
			}

			// The chroma prediction mode is validated with the same substitution tables.
			if ((vlc = SliceDecoder.checkIntraPredMode(ExpGolombReader.readUe())) < 0) {
				return false;
			}

			state.chromaPredMode = vlc;
		} else {
			System.out.println("H264Data.IS_INTRA(mb_type) = false!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}

		if (!MbTypeTable.isIntra16x16(mb_type)) {

			// Intra 16x16 takes its cbp from the macroblock type; other types read it as a code
			// number up to 47 and map it through the table for their class.
			if ((vlc = ExpGolombReader.readUe()) > 47) { // coded_block_pattern
				System.out.println("");
				return false;
			}

			cbp = MbTypeTable.isIntra4x4(mb_type) ? MbTypeTable.cbpIntra[vlc] : MbTypeTable.cbpInter[vlc];
		}

		FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset + mb_xy] = mb_type;

		// Without residual, the luma and both chroma blocks' non-zero counts are zeroed so
		// neighbours predict from zero.
		if (cbp == 0 && !MbTypeTable.isIntra16x16(mb_type)) {
			// no residual: clear the non-zero counts of luma and chroma blocks
			fillRectangle(DecoderState.nzCounts, MbTypeTable.blockPos[0], 4, 4, 8, 0, 1);
			int pt = MbTypeTable.blockPos[16];
			int pt2 = MbTypeTable.blockPos[20];
			DecoderState.nzCounts[pt2 + 9] = DecoderState.nzCounts[pt2 + 8] = DecoderState.nzCounts[pt2 + 1] = DecoderState.nzCounts[pt2] = 0;
			DecoderState.nzCounts[pt + 9] = DecoderState.nzCounts[pt + 8] = DecoderState.nzCounts[pt + 1] = DecoderState.nzCounts[pt] = 0;
		} else {

			// mb_qp_delta must lie in -26..25.
			if ((i = ExpGolombReader.readSe()) > 25 || i < -26) {
				System.out.println("dquant we got is not between 25 ~ -26");
				return false;
			}
			st.qp += i;
			// wrap qp into 0..51
			if (st.qp < 0 || st.qp > 51) {
				// Wraps into 0..51, e.g. 50 + 5 = 55 becomes 3 and 2 - 5 = -3 becomes 49.
				st.qp += st.qp < 0 ? 52 : -52;
			}
			int chromaQp;
			state.chromaQp = chromaQp = MbTypeTable.chromaQpOf(state.pps.chromaQpOffset, st.qp);

			if (MbTypeTable.isIntra16x16(mb_type)) {

				// The 16 DC values use category 25, which decodeResidual stores without
				// dequantisation; reconstruction scales them in the inverse Hadamard.
				if (SliceDecoder.decodeResidual(DecoderState.coeffs, 0, 25, MbTypeTable.zigzagLuma, 0, DecoderState.dequant[st.qp], 16) < 0) {
					System.out.println("decode_residual == false");
					return false;
				}

				if ((cbp & 0x0F) != 0) {
					for (int i8x8 = 0; i8x8 < 4; i8x8++) {
						int base = 4 * i8x8;
						for (i = 0; i < 4; i++) {
							int index = i + base;
							// AC blocks start at zigzag position 1 and hold at most 15
							// coefficients because DC was sent separately.
							if (SliceDecoder.decodeResidual(DecoderState.coeffs, 16 * index, index, MbTypeTable.zigzagAc, 1,
									DecoderState.dequant[st.qp], 15) < 0) {
								System.out.println("decode_residual == false");
								return false;
							}
						}
					}
				} else {
					fillRectangle(DecoderState.nzCounts, MbTypeTable.blockPos[0], 4, 4, 8, 0, 1);
				}

			} else {

				for (i = 0; i < 4; i++) {
					int base = 4 * i;
					// Each of the low four cbp bits enables the four 4x4 blocks of one 8x8
					// quadrant.
					if ((cbp & 1 << i) != 0) {
						for (int i4x4 = 0; i4x4 < 4; i4x4++) {
							int index = i4x4 + base;
							if (SliceDecoder.decodeResidual(DecoderState.coeffs, 16 * index, index, MbTypeTable.zigzagAc, 0,
									DecoderState.dequant[st.qp], 16) < 0) {
								System.out.println("decode_residual == false");
								return false;
							}
						}
					} else {
						// Zeros the non-zero counts of the quadrant's 2 x 2 blocks, which sit at
						// pos, pos + 1 and one cache row (8 entries) below.
						int pos = MbTypeTable.blockPos[base];
						byte[] tmp = DecoderState.nzCounts;
						tmp[pos + 9] = tmp[pos + 8] = tmp[pos + 1] = tmp[pos] = 0;
					}
				}
			}

			if ((cbp & 0x30) != 0) {
				for (i = 0; i < 2; i++) {
					// cbp values 16 and up carry chroma DC: four coefficients each for Cb at 256
					// and Cr at 320, stored undequantised.
					if (decodeResidual(DecoderState.coeffs, 256 + 64 * i, 26, MbTypeTable.zigzagChromaDc, 0, null, 4) < 0) {
						System.out.println("decode_residual == false");
						return false;
					}
				}
			}

			// cbp values 32 and up also carry chroma AC for blocks 16..23, dequantised with the
			// chroma QP.
			if ((cbp & 0x20) != 0) {
				for (i = 0; i < 2; i++) {
					int base = 4 * i;
					for (int i4x4 = 0; i4x4 < 4; i4x4++) {
						int index = 16 + base + i4x4;

						if (decodeResidual(DecoderState.coeffs, 16 * index, index, MbTypeTable.zigzagAc, 1, DecoderState.dequant[chromaQp],
										15) < 0) {
							System.out.println("decode_residual == false");
							return false;
						}

					}
				}
			} else {
				int pt = MbTypeTable.blockPos[16];
				int pt2 = MbTypeTable.blockPos[20];
				DecoderState.nzCounts[pt2 + 9] = DecoderState.nzCounts[pt2 + 8] = DecoderState.nzCounts[pt2 + 1] = DecoderState.nzCounts[pt2] = 0;
				DecoderState.nzCounts[pt + 9] = DecoderState.nzCounts[pt + 8] = DecoderState.nzCounts[pt + 1] = DecoderState.nzCounts[pt] = 0;
			}
		}
		// The final QP is kept per macroblock for deblocking averages with neighbours.
		FrameBuffers.mbQp[mb_xy] = st.qp;

		// Must run after all residuals so the saved edge counts include this macroblock's coded
		// values.
		saveMbCache();
		return true;
	}

	/**
	 * Copies the right column and bottom row of the current non-zero-count cache, an 8-entry-wide
	 * grid, into savedNz for the macroblocks to the right and below; fillCaches reads them back
	 * through subBlockIdx and fixed indexes.
	 */
	private static void saveMbCache() {
		PictureState st = state.pic;
		int mb_xy = st.mbX + st.mbY * st.mbStride;

		// Right luma column, top to bottom; slot 3 is also the bottom-right block of the bottom
		// row.
		DecoderState.savedNz[mb_xy][0] = DecoderState.nzCounts[15];
		DecoderState.savedNz[mb_xy][1] = DecoderState.nzCounts[23];
		DecoderState.savedNz[mb_xy][2] = DecoderState.nzCounts[31];
		DecoderState.savedNz[mb_xy][3] = DecoderState.nzCounts[39];

		// Remaining bottom luma row entries, left to right.
		DecoderState.savedNz[mb_xy][4] = DecoderState.nzCounts[36];
		DecoderState.savedNz[mb_xy][5] = DecoderState.nzCounts[37];
		DecoderState.savedNz[mb_xy][6] = DecoderState.nzCounts[38];

		// Cb bottom row in 9 and 8 and Cb right column in 7 and 8.
		DecoderState.savedNz[mb_xy][9] = DecoderState.nzCounts[17];
		DecoderState.savedNz[mb_xy][8] = DecoderState.nzCounts[18];
		DecoderState.savedNz[mb_xy][7] = DecoderState.nzCounts[10];

		// Cr bottom row in 12 and 11 and Cr right column in 10 and 11.
		DecoderState.savedNz[mb_xy][12] = DecoderState.nzCounts[41];
		DecoderState.savedNz[mb_xy][11] = DecoderState.nzCounts[42];
		DecoderState.savedNz[mb_xy][10] = DecoderState.nzCounts[34];
	}

	/**
	 * Both entries hold the left macroblock; the pair lets the left-edge loops fill the upper and
	 * lower halves separately.
	 */
	private static int[] neighbourMbIdx = new int[2];
	/**
	 * Maps a left-edge position to a savedNz or savedModes slot: entries 0..3 are the right luma
	 * column, 4..7 the right chroma columns, read with neighbourBlockBase as the half offset.
	 */
	private static int[] subBlockIdx = { 0, 1, 2, 3, 7, 10, 8, 11 };
	private static int[] neighbourTypes = new int[2];

	/**
	 * Half offsets into subBlockIdx for the upper (0) and lower (2) half of the left edge, with
	 * chromaOffsets giving the matching cache step of one row.
	 */
	private static int[] neighbourBlockBase = { 0, 2 };
	private static int[] chromaOffsets = { 0, 8 };
	// left edge cache steps for i = 0, 1, and the coefficient offset 16 * k of block k
	private static int[] lumaOffsets = { 0, 16, 32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, 256, 272, 288, 304, 320, 336,
					352, 368 };

	/**
	 * Loads neighbour information around the current macroblock into the shared caches: sample
	 * availability and top-right mask for intra prediction, neighbour 4x4 modes and non-zero
	 * counts along the top row and left column. A neighbour from another slice is read as type 0,
	 * i.e. absent.
	 */
	private static void fillCaches(int mb_type) {
		PictureState st = state.pic;
		int mb_xy = st.mbX + st.mbY * st.mbStride;
		int top_xy = mb_xy - st.mbStride;
		int topright_xy = top_xy + 1;

		// mb_xy - 1 for mbX 0 lands in the unused stride column, so its type is whatever that slot
		// holds.
		neighbourMbIdx[1] = neighbourMbIdx[0] = mb_xy - 1;
		state.topMbIdx = top_xy;

		// neighbours outside the current slice are treated as unavailable (type 0)
		int top_type = (DecoderState.sliceOfMb[DecoderState.sliceBase + top_xy] == state.sliceCount) ? FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset
						+ top_xy]
						: 0;
		int tr_type = DecoderState.sliceOfMb[DecoderState.sliceBase + topright_xy] == state.sliceCount ? FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset
						+ topright_xy]
						: 0;

		neighbourTypes[0] = (DecoderState.sliceOfMb[DecoderState.sliceBase + neighbourMbIdx[0]] == state.sliceCount) ? FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset
						+ neighbourMbIdx[0]]
						: 0;

		neighbourTypes[1] = (DecoderState.sliceOfMb[DecoderState.sliceBase + neighbourMbIdx[1]] == state.sliceCount) ? FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset
						+ neighbourMbIdx[1]]
						: 0;

		if (MbTypeTable.isIntra(mb_type)) {
			// Starts with everything available and clears bits for neighbours that are absent, or
			// not intra while constrained intra prediction is on.
			state.topSamplesAvail = state.leftSamplesAvail = 0xFFFF;
			state.edgeMask = 61162;

			// The top neighbour can feed prediction if it is intra, or present when constrained
			// intra is off.
			if (!MbTypeTable.isIntra(top_type) && (top_type == 0 || state.pps.constrainedIntra != 0)) {
				state.topSamplesAvail = 13311;
				state.edgeMask = 9962;
			}

			for (int i = 0; i < 2; i++) {
				if (!MbTypeTable.isIntra(neighbourTypes[i]) && (neighbourTypes[i] == 0 || state.pps.constrainedIntra != 0)) {
					state.leftSamplesAvail &= 0x5F5F;
				}
			}

			if (!MbTypeTable.isIntra(tr_type) && (tr_type == 0 || state.pps.constrainedIntra != 0)) {
				state.edgeMask &= 64511;
			}
			if (MbTypeTable.isIntra4x4(mb_type)) {
				// An intra 4x4 top neighbour gives its saved bottom-row modes; otherwise the slot
				// holds 2 (DC) when the neighbour is usable and -1 when not, which predIntraMode
				// turns into DC.
				if (MbTypeTable.isIntra4x4(top_type)) {
					byte[] s = DecoderState.intraModes;
					byte[] topModes = DecoderState.savedModes[top_xy];
					s[4] = topModes[4];
					s[5] = topModes[5];
					s[6] = topModes[6];
					s[7] = topModes[3];
				} else {
					byte refType = (byte) ((top_type != 0) && (!MbTypeTable.isInter(top_type) || state.pps.constrainedIntra == 0) ? 2
									: -1);
					byte[] tm = DecoderState.intraModes;
					tm[7] = tm[6] = tm[5] = tm[4] = refType;
				}

				// Same rule for the left column, filling cache rows 11 and 19, then 27 and 35
				// through lumaOffsets.
				for (int i = 0; i < 2; i++) { // left edge [0] = 11 + offsets, [1] = 19 + offsets
					if (MbTypeTable.isIntra4x4(neighbourTypes[i])) {
						DecoderState.intraModes[11 + lumaOffsets[i]] = DecoderState.savedModes[neighbourMbIdx[i]][subBlockIdx[neighbourBlockBase[i]]];
						DecoderState.intraModes[19 + lumaOffsets[i]] = DecoderState.savedModes[neighbourMbIdx[i]][subBlockIdx[1 + neighbourBlockBase[i]]];

					} else {
						byte refType = (byte) ((neighbourTypes[i] != 0)
										&& (!(MbTypeTable.isInter(neighbourTypes[i])) || state.pps.constrainedIntra == 0) ? 2 : -1);
						byte[] tm = DecoderState.intraModes;
						tm[19 + lumaOffsets[i]] = tm[11 + lumaOffsets[i]] = refType;
					}
				}
			}
		}

		// Top neighbour counts fill the cache row above the block grid: luma at 4..7, Cb at 1..2,
		// Cr at 25..26.
		if (top_type != 0) {
			byte[] topNz = DecoderState.savedNz[top_xy];
			byte[] nz = DecoderState.nzCounts;
			nz[4] = topNz[4];
			nz[5] = topNz[5];
			nz[6] = topNz[6];
			nz[7] = topNz[3];
			nz[1] = topNz[9];
			nz[2] = topNz[8];
			nz[25] = topNz[12];
			nz[26] = topNz[11];
		} else {
			byte[] nz = DecoderState.nzCounts;
			// 64 marks an unavailable neighbour; predictNonzeroCount treats sums of 64 or more
			// specially.
			nz[26] = nz[25] = nz[2] = nz[1] = nz[7] = nz[6] = nz[5] = nz[4] = 64;
		}

		// Left neighbour luma and chroma counts fill the column before each block row, or 64 when
		// there is no left neighbour.
		for (int i = 0; i < 2; i++) { // left edge [0] = 11 + offsets, [1] = 19 + offsets
			if (neighbourTypes[i] != 0) {
				DecoderState.nzCounts[11 + lumaOffsets[i]] = DecoderState.savedNz[neighbourMbIdx[i]][subBlockIdx[neighbourBlockBase[i]]];
				DecoderState.nzCounts[19 + lumaOffsets[i]] = DecoderState.savedNz[neighbourMbIdx[i]][subBlockIdx[1 + neighbourBlockBase[i]]];

				DecoderState.nzCounts[8 + chromaOffsets[i]] = DecoderState.savedNz[neighbourMbIdx[i]][subBlockIdx[4 + neighbourBlockBase[i]]];
				DecoderState.nzCounts[32 + chromaOffsets[i]] = DecoderState.savedNz[neighbourMbIdx[i]][subBlockIdx[5 + neighbourBlockBase[i]]];

			} else {
				DecoderState.nzCounts[32 + chromaOffsets[i]] = DecoderState.nzCounts[8 + chromaOffsets[i]] = DecoderState.nzCounts[19 + lumaOffsets[i]] = DecoderState.nzCounts[11 + lumaOffsets[i]] = 64;
			}
		}
		// only I slices are supported
		if (MbTypeTable.isInter(mb_type) || MbTypeTable.isDirect(mb_type)) {
			System.out.println("in fill_caches, IS_INTER(mb_type) || IS_DIRECT(mb_type) == true");

		}
	}

	/**
	 * Predicted 4x4 mode is the smaller of the left (cache index - 1) and top (- 8) modes, e.g. 1
	 * and 0 give 0; a -1 from an unusable neighbour yields 2 (DC).
	 */
	private static int predIntraMode(int blk) {
		int mode = MathUtil.min(DecoderState.intraModes[MbTypeTable.blockPos[blk] - 1], DecoderState.intraModes[MbTypeTable.blockPos[blk] - 8]);

		if (mode < 0) {
			return 2;
		} else {
			return mode;
		}
	}

	// save intra modes, for future ref
	private static void saveMbModes() {
		// Saves the right column and bottom row of the 4x4 modes in the same slot order as
		// saveMbCache, for the macroblocks right of and below this one.
		int mb_xy = state.pic.mbX + state.pic.mbY * state.pic.mbStride;

		DecoderState.savedModes[mb_xy][0] = DecoderState.intraModes[15];
		DecoderState.savedModes[mb_xy][1] = DecoderState.intraModes[23];
		DecoderState.savedModes[mb_xy][2] = DecoderState.intraModes[31];
		DecoderState.savedModes[mb_xy][3] = DecoderState.intraModes[39];

		DecoderState.savedModes[mb_xy][4] = DecoderState.intraModes[36];
		DecoderState.savedModes[mb_xy][5] = DecoderState.intraModes[37];
		DecoderState.savedModes[mb_xy][6] = DecoderState.intraModes[38];

	}

	// intra 4x4 mode substitution for unavailable top / left neighbours
	static byte[] intra4x4MapTop = { -1, 0, 9, -1, -1, -1, -1, -1, 0, 0, 0, 0 };
	/**
	 * In all four tables, looked up by mode, -1 rejects the mode, 0 keeps it for the 4x4 tables,
	 * and any other value replaces it.
	 */
	static byte[] intra4x4MapLeft = { 0, -1, 10, 0, -1, -1, -1, 0, -1, 11, 0, 0 };
	// intra 16x16 / chroma mode substitution for unavailable top / left neighbours
	static byte[] chromaMapTop = { 4, 1, -1, -1, 4, -1, 6 };
	/**
	 * For 16x16 and chroma the entry itself is the new mode, and the top then left lookups can
	 * chain.
	 */
	static byte[] chromaMapLeft = { 5, -1, 2, -1, 6, 5, 6 };

	/**
	 * Replaces or rejects the 4x4 modes of the top row when the top is unavailable and of the left
	 * column when the left is unavailable; returns -1 if any mode cannot be used.
	 */
	private static int checkIntra4x4PredModes() {
		byte tmp = 0;
		int p = 0, i = 0;

		// Bit 15 of the availability masks stands for the edge as a whole in this check.
		if ((state.topSamplesAvail & 0x8000) == 0) {
			for (i = 0; i < 4; i++) {
				p = MbTypeTable.blockPos[0] + i;
				if ((tmp = intra4x4MapTop[DecoderState.intraModes[p]]) < 0) {
					return -1;
				}
				if (tmp != 0) {
					DecoderState.intraModes[p] = tmp;
				}
			}
		}

		// The left column blocks are one cache row (8 entries) apart.
		if ((state.leftSamplesAvail & 0x8000) == 0) {
			for (i = 0; i < 4; i++) {
				p = MbTypeTable.blockPos[0] + 8 * i;
				if ((tmp = intra4x4MapLeft[DecoderState.intraModes[p]]) < 0) {
					return -1;
				}
				if (tmp != 0) {
					DecoderState.intraModes[p] = tmp;
				}
			}
		}

		return 0;
	}

	/**
	 * Every call in this class passes width 4, height 4, stride 8, value 0 and size 1, which takes
	 * the second branch and zeroes four 4-entry rows of the 8-wide cache starting at pos; widths
	 * other than 4 write nothing.
	 */
	private static void fillRectangle(byte[] buf, int pos, int width, int height, int stride, int value, int size) {
		int w = width * size;
		int step = stride * size;
		byte v = (byte) value;
		int row1 = pos + step;
		int row2 = pos + 2 * step;
		int row3 = pos + 3 * step;

		// w combines width and element size, so only combinations with w of 4 write.
		if (w == 4) {
			if (size == 4) {
				for (int x = 0; x < 4; x++) {
					buf[pos + x] = v;
				}
				if (height == 1) {
					return;
				}
				for (int x = 0; x < 4; x++) {
					buf[row1 + x] = v;
				}
				if (height == 2) {
					return;
				}
				for (int x = 0; x < 4; x++) {
					buf[row3 + x] = 0;
					buf[row2 + x] = 0;
				}
			} else {
				for (int x = 0; x < 3; x++) {
					buf[pos + x] = 0;
				}
				buf[pos + 3] = v;
				if (height == 1) {
					return;
				}
				for (int x = 0; x < 3; x++) {
					buf[row1 + x] = 0;
				}
				buf[row1 + 3] = v;
				if (height == 2) {
					return;
				}
				for (int x = 0; x < 3; x++) {
					buf[row3 + x] = 0;
					buf[row2 + x] = 0;
				}
				buf[row3 + 3] = v;
				buf[row2 + 3] = v;
			}
		}
	}

	/**
	 * Validates a 16x16 or chroma mode (0..6) and remaps it for a missing top, then for a missing
	 * left; returns -1 when no substitute exists.
	 */
	private static int checkIntraPredMode(int index) {
		if (index < 0 || index > 6) {
			return -1;
		}

		// The left lookup below receives the already remapped top value.
		if ((state.topSamplesAvail & 0x8000) == 0) {
			if ((index = SliceDecoder.chromaMapTop[index]) < 0) {
				return -1;
			}
		}
		if ((state.leftSamplesAvail & 0x8000) == 0) {
			if ((index = SliceDecoder.chromaMapLeft[index]) < 0) {
				return -1;
			}
		}
		return index;
	}

	/**
	 * Chooses the coeff_token table from the predicted count nC: 0..1 table 0, 2..3 table 1, 4..7
	 * table 2, 8..16 table 3.
	 */
	private static char[] coeffTokenTableIndex = { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	/**
	 * After each level, a levelCode above levelThresholds[sLen] lengthens the suffix by one bit;
	 * the last entry never triggers.
	 */
	private static int[] levelThresholds = { 0, 5, 11, 23, 47, 95, Integer.MAX_VALUE };
	// length = 16
	private static int[] levelBuffer = new int[16];
	/**
	 * Holds four copies of the top-right sample when a 4x4 block has no top-right neighbour.
	 */
	private static char[] edgeBuffer = new char[4]; // length = 4

	/**
	 * Decodes one CAVLC residual block into block starting at offset, placing coefficients by the
	 * reorder table from levelOffset and scaling them by dequant unless cat is above 24. Returns 0
	 * on success or an empty block and -1 on an invalid code.
	 */
	private static int decodeResidual(final short[] block, final int offset, final int cat, final char[] reorder, final int levelOffset,
					final int[] dequant, final int maxCoeffs) {
		int vlc = 0;
		int n = 0;
		// cat 25 is the 16x16 luma DC, 26 chroma DC and 0..23 the block index whose count is
		// predicted from neighbours and stored back.
		switch (cat) {
		case 25: // Intra16x16DC
			n = SliceDecoder.predictNonzeroCount(0);
			vlc = VlcTables.readVlc(VlcTables.coeffToken[coeffTokenTableIndex[n]], 2);
			n = vlc >> 2;
			break;
		case 26: // chroma DC
			vlc = VlcTables.readVlc(VlcTables.chromaDc, 1);
			n = vlc >> 2;
			break;
		default:
			n = SliceDecoder.predictNonzeroCount(cat);
			vlc = VlcTables.readVlc(VlcTables.coeffToken[coeffTokenTableIndex[n]], 2);
			n = vlc >> 2;
			// Stores the block's total count in the cache, where later blocks predict from it and
			// reconstruction tests it.
			DecoderState.nzCounts[MbTypeTable.blockPos[cat]] = (byte) n;
			break;
		}

		// An empty block writes nothing, so the cleared coefficients stay zero.
		if (n == 0) {
			return 0;
		}

		int totalCoeffs = n;

		// e.g. an AC block holds at most 15, so a token claiming 16 is rejected.
		if (totalCoeffs > maxCoeffs) {
			return -1;
		}

		int trailingOnes = vlc & 0x03; // trailing ones
		int it = 0;

		MathUtil.fill(levelBuffer, 16);

		// Up to three trailing ones carry only a sign bit: 0 gives +1 and 1 gives -1.
		while (it < trailingOnes) {
			levelBuffer[it] = 1 - 2 * BitReader.readBit();
			it++;
		}
		int levelPrefix = 0, levelSuffix = 0, levelSuffixSize = 0, levelCode = 0;
		if (it < totalCoeffs) {
			// The first level uses a 1-bit suffix only for blocks with more than 10 coefficients
			// and fewer than three trailing ones.
			levelSuffixSize = (totalCoeffs > 10 && trailingOnes < 3) ? 1 : 0;
			levelPrefix = SliceDecoder.readLevelPrefix();

			// Prefix 14 with no suffix length reads a 4-bit suffix and prefix 15 a 12-bit escape
			// suffix; prefixes above 15 are rejected.
			if (levelPrefix < 14) {
				if (levelSuffixSize != 0) {
					levelSuffix = BitReader.readBits(levelSuffixSize);
					levelCode = (levelPrefix << levelSuffixSize) + levelSuffix;
				} else {
					levelCode = levelPrefix << levelSuffixSize;
				}
			} else if (levelPrefix == 14) {
				if (levelSuffixSize != 0) {
					levelSuffix = BitReader.readBits(levelSuffixSize);
					levelCode = (levelPrefix << levelSuffixSize) + levelSuffix;
				} else {
					// With suffix length 0, prefix 14 codes levelCode 14 plus a 4-bit value.
					levelCode = levelPrefix + BitReader.readBits(4);
				}
			} else if (levelPrefix == 15) {
				// The 15 added without a suffix length skips the codes already reachable through
				// prefixes 0..14.
				levelCode = (levelPrefix << levelSuffixSize) + BitReader.readBits(12);
				if (levelSuffixSize == 0) {
					levelCode += 15;
				}
			} else {
				return -1;
			}

			// With fewer than three trailing ones the next level cannot be plus or minus 1, so
			// codes are shifted by 2.
			if (trailingOnes < 3) {
				levelCode += 2;
			}

			// Later levels use a suffix of at least one bit, two if this level's code exceeds 5 (a
			// magnitude over 3).
			int sLen = 1;
			if (levelCode > 5) {
				sLen++;
			}

			// Even codes are positive and odd negative: levelCode 4 gives (6 >> 1) = 3, levelCode
			// 5 gives (3 ^ -1) + 1 = -3.
			int sign = -(levelCode & 1);

			levelBuffer[it] = (((2 + levelCode) >> 1) ^ sign) - sign;

			it++;

			// Each remaining level reads a prefix and an sLen-bit suffix, with a 12-bit suffix
			// after prefix 15.
			while (it < totalCoeffs) {
				levelPrefix = SliceDecoder.readLevelPrefix();
				if (levelPrefix < 15) {
					levelSuffix = BitReader.readBits(sLen);
					levelCode = (levelPrefix << sLen) + levelSuffix;
				} else if (levelPrefix == 15) {
					levelSuffix = BitReader.readBits(12);
					levelCode = (levelPrefix << sLen) + levelSuffix;
				} else {
					return -1;
				}

				sign = -(levelCode & 1);

				levelBuffer[it] = (((2 + levelCode) >> 1) ^ sign) - sign;

				// Lengthens the suffix after large levels, e.g. with sLen 1 a code of 6 switches
				// to 2 bits.
				if (levelCode > levelThresholds[sLen]) {
					sLen++;
				}
				it++;
			}
		}

		int zerosLeft;
		// A full block has no zeros to code; chroma DC uses its own total_zeros tables.
		if (totalCoeffs == maxCoeffs) {
			zerosLeft = 0;
		} else if (cat == 26) { // chroma dc
			zerosLeft = VlcTables.readVlc(VlcTables.totalZerosChroma[totalCoeffs - 1], 1);
		} else {
			zerosLeft = VlcTables.readVlc(VlcTables.totalZeros[totalCoeffs - 1], 1);
		}

		// Index of the highest-frequency coefficient, e.g. 3 coefficients with 2 zeros give 4;
		// levels are placed from there backwards.
		int coeffIdx = zerosLeft + totalCoeffs - 1;
		char sc = reorder[levelOffset + coeffIdx];

		// DC categories keep raw levels; their scaling happens in the inverse Hadamard during
		// reconstruction.
		if (cat > 24) {
			block[(offset + sc)] = (short) levelBuffer[0];
			for (int i = 1; i < totalCoeffs; i++) {
				int runBefore;
				if (zerosLeft <= 0) {
					runBefore = 0;
				} else if (zerosLeft < 7) {
					runBefore = VlcTables.readVlc(VlcTables.runBefore[zerosLeft - 1], 1);
				} else {
					runBefore = VlcTables.readVlc(VlcTables.runBeforeLong, 2);
				}
				zerosLeft -= runBefore;
				coeffIdx -= 1 + runBefore;

				block[(offset + reorder[levelOffset + coeffIdx])] = (short) levelBuffer[i];
			}
		} else {
			// Levels are scaled by the dequantiser for their position and rounded down by 6 bits:
			// level 2 with factor 80 gives (160 + 32) >> 6 = 3.
			block[(offset + sc)] = (short) ((levelBuffer[0] * dequant[sc] + 32) >> 6);

			for (int i = 1; i < totalCoeffs; i++) {
				int runBefore;
				if (zerosLeft <= 0) {
					runBefore = 0;
				} else if (zerosLeft < 7) {
					runBefore = VlcTables.readVlc(VlcTables.runBefore[zerosLeft - 1], 1);
				} else {
					runBefore = VlcTables.readVlc(VlcTables.runBeforeLong, 2);
				}
				zerosLeft -= runBefore;
				coeffIdx -= 1 + runBefore;
				sc = reorder[levelOffset + coeffIdx];
				block[(offset + sc)] = (short) ((levelBuffer[i] * dequant[sc] + 32) >> 6);
			}
		}

		// Runs adding up to more than the coded zeros are rejected, although the levels are
		// already written.
		if (zerosLeft < 0) {
			return -1;
		}
		return 0;
	}

	// counts the leading zero bits of the next 32 bits and skips them together with the terminating one bit
	private static int readLevelPrefix() {
		// With log2 giving the highest set bit, 32 minus it is the zero count plus the terminating
		// one; e.g. bits 0001... give 28, so 4 bits are skipped and the prefix is 3.
		int log = 32 - MathUtil.log2(BitReader.peek32() & 0xFFFFFFFFL);

		BitReader.skipBits(log);

		return log - 1;
	}

	// length = 4
	private static int[] thresholds = new int[4];
	// length = 4
	private static int[] edgeStrength = new int[4];

	/**
	 * Predicts nC from the left (cache index - 1) and top (- 8) counts.
	 */
	private static int predictNonzeroCount(int blk) {
		int n = DecoderState.nzCounts[MbTypeTable.blockPos[blk] - 1] + DecoderState.nzCounts[MbTypeTable.blockPos[blk] - 8];

		// Both available: rounded average, e.g. 3 and 4 give 4. One marked 64: the sum is 64 + k
		// and & 31 leaves k. Both marked: 128 & 31 gives 0.
		if (n < 64) {
			n = (n + 1) >> 1;
		}
		return (n & 31);
	}

	/**
	 * Rebuilds the current macroblock from the caches filled by decodeMacroblock: intra
	 * prediction, residual add for luma and both chroma planes, then deblocking. Must run right
	 * after decodeMacroblock for the same mbX and mbY, before the position advances.
	 */
	private static void reconstructMacroblock() {

		PictureState st = state.pic;
		int mbX = st.mbX, mbY = st.mbY;
		int mb_xy = mbX + mbY * st.mbStride;
		int mb_type = FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset + mb_xy];

		int lumaOffset = 16 * mbY * st.lumaStride + 16 * mbX;
		int cbOffset = 8 * mbY * st.chromaStride + 8 * mbX;
		// Cb and Cr live in separate planes with the same stride, so their offsets are equal.
		int crOffset = 8 * mbY * st.chromaStride + 8 * mbX;

		int lumaStride = st.lumaStride;
		int uvStride = st.chromaStride;

		if (MbTypeTable.isIntra(mb_type)) {
			// With deblocking on, neighbouring samples are already filtered; this swaps in the
			// unfiltered copies kept by loadEdgeSamples so prediction uses unfiltered neighbours.
			if (state.deblockMode != 0) {
				exchangeEdgeSamples(FrameBuffers.lumaBuffer, lumaOffset, FrameBuffers.chromaUBuffer, cbOffset, FrameBuffers.chromaVBuffer, crOffset,
								lumaStride, uvStride, true);
			}

			// Chroma prediction runs before the residual loop for blocks 16..23 below.
			DecoderState.predictChroma(state.chromaPredMode, FrameBuffers.chromaUBuffer, cbOffset, uvStride);
			DecoderState.predictChroma(state.chromaPredMode, FrameBuffers.chromaVBuffer, crOffset, uvStride);

			if (MbTypeTable.isIntra4x4(mb_type)) {
				// Each 4x4 block is predicted and gets its residual before the next, since later
				// blocks predict from already reconstructed ones.
				for (int k = 0; k < 16; k++) {
					int lumaBlockOffset = lumaOffset + DecoderState.blockOffset[k];
					// get the 4x4 prediction mode
					byte predMode = DecoderState.intraModes[MbTypeTable.blockPos[k]];
					if (predMode != 3 && predMode != 7) {
						DecoderState.predict4x4(predMode, FrameBuffers.lumaBuffer, lumaBlockOffset, null, 0, lumaStride);
					} else {
						// diagonal down-left and vertical-left modes need the top-right samples
						if ((state.edgeMask << k & 0x8000) == 0) {
							// Without a usable top-right, the last sample of the row above the
							// block is repeated four times as its substitute.
							MathUtil.fill(edgeBuffer, 4);
							for (int i = 0; i < 4; i++) {
								edgeBuffer[i] = FrameBuffers.lumaBuffer[lumaBlockOffset + 3 - lumaStride];
							}

							DecoderState.predict4x4(predMode, FrameBuffers.lumaBuffer, lumaBlockOffset, edgeBuffer, 0, lumaStride);
						} else {
							DecoderState.predict4x4(predMode, FrameBuffers.lumaBuffer, lumaBlockOffset, FrameBuffers.lumaBuffer, lumaBlockOffset + 4 - lumaStride,
									lumaStride);
						}
					}
					// add the idct coefficients
					byte nz = DecoderState.nzCounts[MbTypeTable.blockPos[k]];
					// One coefficient that is a non-zero DC takes the cheaper DC-only add.
					if (nz != 0) {
						if (nz == 1 && DecoderState.coeffs[lumaOffsets[k]] != 0) {
							H264Dsp.addDcOnly4x4(FrameBuffers.lumaBuffer, lumaBlockOffset, DecoderState.coeffs, lumaOffsets[k], lumaStride);
						} else {
							H264Dsp.addIdct4x4(FrameBuffers.lumaBuffer, lumaBlockOffset, DecoderState.coeffs, lumaOffsets[k], lumaStride);
						}
					}
				}
			} else {
				DecoderState.predict16x16(state.intra16Mode, FrameBuffers.lumaBuffer, lumaOffset, lumaStride);
				// The dequantised DC values land in each 4x4 block's first coefficient, which the
				// loop for 16x16 blocks below adds.
				H264Dsp.inverseHadamard4x4(DecoderState.coeffs, DecoderState.dequant[st.qp][0]);
			}

			// Puts the filtered neighbour samples back after prediction.
			if (state.deblockMode != 0) {
				exchangeEdgeSamples(FrameBuffers.lumaBuffer, lumaOffset, FrameBuffers.chromaUBuffer, cbOffset, FrameBuffers.chromaVBuffer, crOffset,
								lumaStride, uvStride, false);
			}
		}

		if (!MbTypeTable.isIntra4x4(mb_type)) {
			if (MbTypeTable.isIntra16x16(mb_type)) {
				// In 16x16 blocks the count covers only AC, so a block with zero count can still
				// carry a DC from the Hadamard.
				for (int k = 0; k < 16; k++) {
					if (DecoderState.nzCounts[MbTypeTable.blockPos[k]] != 0) {
						H264Dsp.addIdct4x4(FrameBuffers.lumaBuffer, lumaOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k],
										lumaStride);
					} else if (DecoderState.coeffs[lumaOffsets[k]] != 0) {
						H264Dsp.addDcOnly4x4(FrameBuffers.lumaBuffer, lumaOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k],
										lumaStride);
					}
				}
			} else {
				for (int k = 0; k < 16; k++) {
					byte nz = DecoderState.nzCounts[MbTypeTable.blockPos[k]];
					if (nz != 0) {
						if (nz == 1 && DecoderState.coeffs[lumaOffsets[k]] != 0) {
							H264Dsp.addDcOnly4x4(FrameBuffers.lumaBuffer, lumaOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k],
											lumaStride);
						} else {
							H264Dsp.addIdct4x4(FrameBuffers.lumaBuffer, lumaOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k],
											lumaStride);
						}
					}
				}
			}
		}

		// Chroma DC for Cb starts at coefficient 256 and for Cr at 320, scaled with the chroma QP.
		H264Dsp.inverseHadamard4(DecoderState.coeffs, 256, DecoderState.dequant[state.chromaQp][0]);
		H264Dsp.inverseHadamard4(DecoderState.coeffs, 320, DecoderState.dequant[state.chromaQp][0]);

		for (int k = 16; k < 24; k++) {
			if (DecoderState.nzCounts[MbTypeTable.blockPos[k]] != 0) {
				// Blocks 16..19 belong to Cb and 20..23 to Cr.
				if (((k & 4) >> 2) == 0) {
					H264Dsp.addIdct4x4(FrameBuffers.chromaUBuffer, cbOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k], uvStride);
				} else {
					H264Dsp.addIdct4x4(FrameBuffers.chromaVBuffer, crOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k], uvStride);
				}
			} else if (DecoderState.coeffs[lumaOffsets[k]] != 0) {
				if (((k & 4) >> 2) == 0) {
					H264Dsp.addDcOnly4x4(FrameBuffers.chromaUBuffer, cbOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k], uvStride);
				} else {
					H264Dsp.addDcOnly4x4(FrameBuffers.chromaVBuffer, crOffset + DecoderState.blockOffset[k], DecoderState.coeffs, lumaOffsets[k], uvStride);
				}
			}
		}

		// Saves this macroblock's unfiltered right column and bottom row before filterMbEdges
		// changes them, for use by the macroblocks to the right and below.
		if (state.deblockMode != 0) {
			loadEdgeSamples(FrameBuffers.lumaBuffer, lumaOffset, FrameBuffers.chromaUBuffer, cbOffset, FrameBuffers.chromaVBuffer, crOffset,
							lumaStride, uvStride);
			filterMbEdges(mbX, mbY, FrameBuffers.lumaBuffer, lumaOffset, FrameBuffers.chromaUBuffer, cbOffset, FrameBuffers.chromaVBuffer, crOffset,
							lumaStride, uvStride);
		}
		decodedMbCount++;

	}

	// edge buffer indices for the second half of the top luma row, the left Cb/Cr columns and the top Cb/Cr rows
	private static int[] topLumaIdx = { 8, 9, 10, 11, 12, 13, 14, 15 };
	/**
	 * leftEdge slots 17..25 hold the Cb corner and left column and 26..34 the Cr ones; edgeRows
	 * slots 16..23 and 24..31 hold the Cb and Cr bottom rows.
	 */
	private static int[] leftCbIdx = { 17, 18, 19, 20, 21, 22, 23, 24, 25 };
	private static int[] topCbIdx = { 16, 17, 18, 19, 20, 21, 22, 23 };
	private static int[] topCrIdx = { 24, 25, 26, 27, 28, 29, 30, 31 };
	private static int[] leftCrIdx = { 26, 27, 28, 29, 30, 31, 32, 33, 34 };

	/**
	 * Swaps the unfiltered neighbour samples in (tosave) or restores them around the intra prediction of the current
	 * macroblock.
	 */
	private static void exchangeEdgeSamples(final char[] lumaBuf, final int lumaOffset, final char[] cbBuf, final int cbOffset, final char[] crBuf,
					final int crOffset, final int lumaStride, final int uvStride, final boolean tosave) {
		// Blocks in the top row or left column have no such neighbours, so those parts are
		// skipped.
		PictureState st = state.pic;
		boolean bx0 = st.mbX > 0;
		boolean by0 = st.mbY > 0;
		// With a row above, the corner above-left (index 0) is exchanged too; otherwise the loops
		// start at 1.
		int first_vertical_edge_done = by0 ? 0 : 1;

		// Each plane is addressed from the sample above-left of the macroblock.
		int lumaTopLeft = lumaOffset - (lumaStride + 1);
		int cbTopLeft = cbOffset - (uvStride + 1);
		int crTopLeft = crOffset - (uvStride + 1);

		if (bx0) { // if not left edge
			if (tosave) {
				// Swaps the left neighbour's 17 unfiltered samples with the filtered ones in the
				// plane.
				for (int x = first_vertical_edge_done; x < 17; x++) {
					int xpos0 = lumaTopLeft + DecoderState.lumaRowOffset[x];
					char swap = DecoderState.leftEdge[x];
					DecoderState.leftEdge[x] = lumaBuf[xpos0];
					lumaBuf[xpos0] = swap;
				}
			} else {
				// Restores the filtered values while leaving them in the saved slots as well.
				for (int x = first_vertical_edge_done; x < 17; x++) {
					lumaBuf[lumaTopLeft + DecoderState.lumaRowOffset[x]] = DecoderState.leftEdge[x];
				}
			}
		}

		if (by0) { // if not top edge
			// The first eight samples above are swapped when saving and copied back when
			// restoring.
			int xpos0 = lumaTopLeft + 1;
			if (tosave) {
				for (int x = 0; x < 8; x++) {
					char swap = DecoderState.edgeRows[0][st.mbX][x];
					DecoderState.edgeRows[0][st.mbX][x] = lumaBuf[xpos0 + x];
					lumaBuf[xpos0 + x] = swap;
				}
			} else {
				System.arraycopy(DecoderState.edgeRows[0][st.mbX], 0, lumaBuf, xpos0, 8);
			}
			// The next eight above and the eight above-right are swapped on both calls, so the
			// second call undoes the first.
			xpos0 = lumaTopLeft + 9;

			for (int y = 0; y < 8; y++) {
				char swap = DecoderState.edgeRows[0][st.mbX][topLumaIdx[y]];
				DecoderState.edgeRows[0][st.mbX][topLumaIdx[y]] = lumaBuf[xpos0 + y];
				lumaBuf[xpos0 + y] = swap;
			}

			// The above-right samples belong to the next macroblock's saved row and exist only
			// when one lies to the right.
			if (st.mbX + 1 < st.mbWidth) {
				xpos0 = lumaTopLeft + 17;
				for (int y = 0; y < 8; y++) {
					char swap = DecoderState.edgeRows[0][st.mbX + 1][y];
					DecoderState.edgeRows[0][st.mbX + 1][y] = lumaBuf[xpos0 + y];
					lumaBuf[xpos0 + y] = swap;
				}
			}
		}

		// Same exchange for the 9 left chroma samples of both planes.
		if (bx0) { // left chroma edge
			if (tosave) {
				for (int x = first_vertical_edge_done; x < 9; x++) {
					int xpos1 = cbTopLeft + DecoderState.chromaRowOffset[x];
					char swap = DecoderState.leftEdge[leftCbIdx[x]];
					DecoderState.leftEdge[leftCbIdx[x]] = cbBuf[xpos1];
					cbBuf[xpos1] = swap;
					swap = DecoderState.leftEdge[leftCrIdx[x]];
					DecoderState.leftEdge[leftCrIdx[x]] = crBuf[xpos1];
					crBuf[xpos1] = swap;
				}
			} else {
				for (int x = first_vertical_edge_done; x < 9; x++) {
					int xpos1 = cbTopLeft + DecoderState.chromaRowOffset[x];
					cbBuf[xpos1] = DecoderState.leftEdge[leftCbIdx[x]];
					crBuf[xpos1] = DecoderState.leftEdge[leftCrIdx[x]];
				}
			}
		}

		// Top chroma rows are swapped in both calls, so the pair cancels out.
		if (by0) { // top chroma edge
			int xpos0 = cbTopLeft + 1;
			for (int x = 0; x < 8; x++) {
				char swap = DecoderState.edgeRows[0][st.mbX][topCbIdx[x]];
				DecoderState.edgeRows[0][st.mbX][topCbIdx[x]] = cbBuf[xpos0 + x];
				cbBuf[xpos0 + x] = swap;
			}
			xpos0 = crTopLeft + 1;
			for (int x = 0; x < 8; x++) {
				char swap = DecoderState.edgeRows[0][st.mbX][topCrIdx[x]];
				DecoderState.edgeRows[0][st.mbX][topCrIdx[x]] = crBuf[xpos0 + x];
				crBuf[xpos0 + x] = swap;
			}
		}
	}

	private static void loadEdgeSamples(final char[] lumaBuf, final int lumaOffset, final char[] cbBuf, final int cbOffset, final char[] crBuf, final int crOffset,
					final int lumaStride, final int uvStride) {

		// Stores this macroblock's unfiltered right column and bottom row of every plane before
		// deblocking, for the neighbours to its right and below.
		PictureState st = state.pic;

		int lumaAbove = lumaOffset - lumaStride;
		int cbAbove = cbOffset - uvStride;
		int crAbove = crOffset - uvStride;

		// The corner for the macroblock to the right is sample 15 of this one's saved top row,
		// read before the copy below overwrites it.
		DecoderState.leftEdge[0] = DecoderState.edgeRows[0][st.mbX][15];
		int xpos0 = lumaAbove + 15;
		// Rows 0..15 of luma column 15, using row offsets counted from the row above.
		for (int x = 1; x < 17; x++) { // left
			DecoderState.leftEdge[x] = lumaBuf[xpos0 + DecoderState.lumaRowOffset[x]];
		}

		// Row 15 replaces this column's saved top row for the macroblock below.
		System.arraycopy(lumaBuf, lumaAbove + DecoderState.lumaRowOffset[16], DecoderState.edgeRows[0][st.mbX], 0, 16);

		// Chroma corners are read from slots 23 and 31 before the chroma rows are overwritten
		// below.
		DecoderState.leftEdge[17] = DecoderState.edgeRows[0][st.mbX][23];

		DecoderState.leftEdge[26] = DecoderState.edgeRows[0][st.mbX][31];

		// Column 7 of rows 0..7 of Cb and Cr; both use cbAbove since the chroma offsets are equal.
		for (int x = 1; x < 9; x++) {
			int u = cbAbove + 7 + DecoderState.chromaRowOffset[x];
			DecoderState.leftEdge[leftCbIdx[x]] = cbBuf[u];
			DecoderState.leftEdge[leftCrIdx[x]] = crBuf[u];
		}

		// Bottom Cb row into slots 16..23, bottom Cr row into 24..31.
		System.arraycopy(cbBuf, cbAbove + DecoderState.chromaRowOffset[8], DecoderState.edgeRows[0][st.mbX], 16, 8);

		System.arraycopy(crBuf, crAbove + DecoderState.chromaRowOffset[8], DecoderState.edgeRows[0][st.mbX], 24, 8);
	}

	private static void filterMbEdges(final int mbX, final int mbY, final char[] lumaBuf, final int lumaOffset, final char[] cbBuf, final int cbOffset,
					final char[] crBuf, final int crOffset, final int lumaStride, final int uvStride) {

		// Deblocks the left (dir 0) and top (dir 1) edges of the macroblock and its internal edges
		// parallel to them, using only intra boundary strengths.
		PictureState st = state.pic;
		int mb_xy = mbX + mbY * st.mbStride;
		int mb_type = FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset + mb_xy];

		// Threshold below which filtering is skipped for every edge, e.g. alphaOffset 0 and chroma
		// offset 2 give 13.
		int qpThreshold = 15 - state.alphaOffset - MathUtil.max(0, state.pps.chromaQpOffset);

		// skip filtering when alpha would be zero on every edge
		if (FrameBuffers.mbQp[mb_xy] <= qpThreshold && (0 == mbX || (FrameBuffers.mbQp[mb_xy] + FrameBuffers.mbQp[mb_xy - 1] + 1) >> 1 <= qpThreshold)) {
			if (0 == mbY || ((FrameBuffers.mbQp[mb_xy] + FrameBuffers.mbQp[state.topMbIdx] + 1) >> 1 <= qpThreshold)) {
				return;
			}
		}

		int qp, chromaQp, mbn_type;

		// dir = 0 -> left edge, dir = 1 -> top edge
		for (int dir = 0; dir < 2; dir++) {
			int edge_length;

			// Left neighbour, or the top one stored in state.topMbIdx by fillCaches.
			int mbm_xy = dir == 0 ? mb_xy - 1 : state.topMbIdx;

			// A neighbour whose slice entry is 255 has its shared edge left unfiltered.
			int firstEdge = DecoderState.sliceOfMb[DecoderState.sliceBase + mbm_xy] == 255 ? 1 : 0;

			// A type with both bits of 0x808 set filters only edge 0.
			edge_length = (mb_type & 0x808) == 0x808 ? 1 : 4;

			// Don't filter edge zero across slices if deblock mode is 2.
			if (state.deblockMode == 2 && DecoderState.sliceOfMb[DecoderState.sliceBase + mbm_xy] != DecoderState.sliceOfMb[DecoderState.sliceBase
							+ mb_xy]) {
				firstEdge = 1;
			}

			// Edges 1..3 are internal, 4 luma samples apart, and use the current macroblock as
			// both sides.
			for (int edge = firstEdge; edge < edge_length; edge++) {
				int mbn_xy;
				if (0 < edge) {
					mbn_xy = mb_xy;
				} else {
					mbn_xy = mbm_xy;
				}
				mbn_type = FrameBuffers.mbTypes[FrameBuffers.mbTypeOffset + mbn_xy];

				MathUtil.fill(edgeStrength, 4);

				if (MbTypeTable.isIntra(mb_type) || MbTypeTable.isIntra(mbn_type)) {
					// Intra on either side gives strength 4 on the macroblock edge and 3 on
					// internal edges; otherwise all four stay 0.
					edgeStrength[3] = edgeStrength[2] = edgeStrength[1] = edgeStrength[0] = edge == 0 ? 4 : 3;
				}

				// Rounded average of the QPs on both sides, e.g. 26 and 29 give 28.
				qp = (FrameBuffers.mbQp[mb_xy] + FrameBuffers.mbQp[mbn_xy] + 1) >> 1;

				if (dir == 0) {
					SliceDecoder.filterLumaVertical(lumaBuf, lumaOffset + (edge << 2), lumaStride, edgeStrength, qp);

					// Chroma has half the resolution, so only luma edges 0 and 2 have chroma
					// edges, at 0 and 4 chroma samples.
					if ((edge & 1) == 0) {
						chromaQp = (state.chromaQp + MbTypeTable.chromaQpOf(state.pps.chromaQpOffset, FrameBuffers.mbQp[mbn_xy]) + 1) >> 1;
						SliceDecoder.filterChromaVertical(cbBuf, cbOffset + (edge << 1), uvStride, edgeStrength, chromaQp);
						SliceDecoder.filterChromaVertical(crBuf, crOffset + (edge << 1), uvStride, edgeStrength, chromaQp);
					}
				} else {
					// Horizontal edges start at rows 0, 4, 8 and 12 of the macroblock.
					SliceDecoder.filterLumaHorizontal(lumaBuf, lumaOffset + DecoderState.lumaRowOffset[edge << 2], lumaStride, edgeStrength, qp);
					if ((edge & 1) == 0) {
						chromaQp = (state.chromaQp + MbTypeTable.chromaQpOf(state.pps.chromaQpOffset, FrameBuffers.mbQp[mbn_xy]) + 1) >> 1;
						SliceDecoder.filterChromaHorizontal(cbBuf, cbOffset + DecoderState.chromaRowOffset[(edge << 1)], uvStride, edgeStrength, chromaQp);
						SliceDecoder.filterChromaHorizontal(crBuf, crOffset + DecoderState.chromaRowOffset[(edge << 1)], uvStride, edgeStrength, chromaQp);
					}

				}
			}
		}
	}

	private static void filterLumaVertical(final char[] pix, int xpos, final int span, final int[] bSs, int qp) {

		// Tables are indexed with 52 added so negative offsets stay inside them.
		int indexA = 52 + qp + state.alphaOffset;
		char alpha = MbTypeTable.alphaTable[indexA];
		byte beta = MbTypeTable.betaTable[52 + qp + state.betaOffset];

		// Strength below 4 uses the normal filter with tc0 per 4-sample segment, and -1 for
		// segments with strength 0.
		if (bSs[0] < 4) {
			MathUtil.fill(thresholds, 4);
			for (int i = 0; i < 4; i++) {
				thresholds[i] = bSs[i] != 0 ? (int) MbTypeTable.tc0[indexA][bSs[i] - 1] : -1;
			}

			H264Dsp.deblockLumaV(pix, xpos, span, alpha, beta, thresholds);
			return;
		}

		// Strength 4: strong filter along 16 rows, with p samples left of xpos and q samples at
		// and right of it.
		for (int e = 0; e < 16; e++) {
			int p0i = xpos - 1;
			int p1i = xpos - 2;
			int p2i = xpos - 3;
			int q1i = xpos + 1;
			int q2i = xpos + 2;

			char p0 = pix[p0i];
			char p1 = pix[p1i];
			char p2 = pix[p2i];
			char q0 = pix[xpos];
			char q1 = pix[q1i];
			char q2 = pix[q2i];

			if ((MathUtil.abs(p0 - q0) < alpha) && (MathUtil.abs(p1 - p0) < beta) && (MathUtil.abs(q1 - q0) < beta)) {

				// Strong smoothing needs a small step across the edge and a flat side: p0' becomes
				// (p2 + 2p1 + 2p0 + 2q0 + q1 + 4) >> 3.
				if (MathUtil.abs(p0 - q0) < (alpha >> 2) + 2) {
					int sumP = p1 + p0;
					if (MathUtil.abs(p2 - p0) < beta) {
						char p3 = pix[xpos - 4];
						int t1 = sumP + q0;
						// t2 is p2 + p1 + p0 + q0 + 2, so p1' is its quarter.
						int t2 = t1 + p2 + 2;
						// p0', p1', p2'
						pix[p0i] = (char) ((t2 + t1 + q1 + 2) >> 3);
						pix[p1i] = (char) (t2 >> 2);
						pix[p2i] = (char) ((2 * (p3 + p2) + t2 + 2) >> 3);
					} else {
						// p0'
						pix[p0i] = (char) ((p1 + sumP + q1 + 2) >> 2);
					}
					int sumQ = q0 + q1;
					if (MathUtil.abs(q2 - q0) < beta) {
						char q3 = pix[xpos + 3];
						int t1 = sumQ + p0;
						int t2 = t1 + q2 + 2;
						// q0', q1', q2'
						pix[xpos] = (char) ((p1 + t1 + t2 + 2) >> 3);
						pix[q1i] = (char) (t2 >> 2);
						pix[q2i] = (char) ((2 * (q3 + q2) + t2 + 2) >> 3);
					} else {
						// q0'
						pix[xpos] = (char) ((q1 + sumQ + p1 + 2) >> 2);
					}
				} else {
					// Otherwise only p0 and q0 change: p0' = (2p1 + p0 + q1 + 2) >> 2 and the
					// mirror for q0.
					int i_delta2 = p1 + q1 + 2;
					pix[p0i] = (char) ((i_delta2 + p1 + p0) >> 2);
					pix[xpos] = (char) ((q1 + q0 + i_delta2) >> 2);
				}
			}

			xpos += span;
		}
	}

	private static void filterChromaVertical(final char[] pix, int xpos, final int step, final int[] bSs, int qp) {

		// Same table indexing as luma for the chroma edge.
		int indexA = 52 + qp + state.alphaOffset;
		char alpha = MbTypeTable.alphaTable[indexA];
		byte beta = MbTypeTable.betaTable[52 + qp + state.betaOffset];

		if (bSs[0] < 4) {
			MathUtil.fill(thresholds, 4);

			for (int i = 0; i < 4; i++) {
				if (bSs[i] != 0) {
					// Chroma uses tc0 + 1 for non-zero strengths; strength-0 segments keep the
					// filled default.
					thresholds[i] = MbTypeTable.tc0[indexA][bSs[i] - 1] + 1;
				}
			}

			H264Dsp.deblockChromaBsV(pix, xpos, step, alpha, beta, thresholds);
			return;
		}
		// Strength 4 uses the strong chroma filter with no tc table.
		H264Dsp.deblockChromaV(pix, xpos, step, alpha, beta);
	}

	private static void filterLumaHorizontal(final char[] pix, int xpos, final int step, final int[] bSs, int qp) {
		// Mirror of filterLumaVertical for a horizontal edge: p samples are rows above xpos, q at
		// and below, and the loop steps along 16 columns.
		int indexA = 52 + qp + state.alphaOffset;
		char alpha = MbTypeTable.alphaTable[indexA];
		byte beta = MbTypeTable.betaTable[52 + qp + state.betaOffset];

		if (bSs[0] < 4) {
			// bS should be values between 0 and 4
			MathUtil.fill(thresholds, 4);
			for (int i = 0; i < 4; i++) {
				thresholds[i] = bSs[i] != 0 ? (int) MbTypeTable.tc0[indexA][bSs[i] - 1] : -1;
			}

			H264Dsp.deblockLumaH(pix, xpos, step, alpha, beta, thresholds);
			return;
		}

		// Each column filters p0..p2 and q0..q2 across the edge with the same formulas as the
		// vertical filter.
		for (int y = 0; y < 16; y++) {
			int twoRows = 2 * step;
			int threeRows = 3 * step;
			int q1i = xpos + step, q2i = xpos + twoRows;
			int p0i = xpos - step, p1i = xpos - twoRows, p2i = xpos - threeRows;

			char p0 = pix[p0i];
			char p1 = pix[p1i];
			char p2 = pix[p2i];

			char q0 = pix[xpos];
			char q1 = pix[q1i];
			char q2 = pix[q2i];

			if ((MathUtil.abs(p0 - q0) < alpha) && (MathUtil.abs(p1 - p0) < beta) && (MathUtil.abs(q1 - q0) < beta)) {
				// p3 and q3 are read only inside the filtering condition, for the strong case.
				char p3 = pix[xpos - 4 * step];
				char q3 = pix[xpos + threeRows];
				if (MathUtil.abs(p0 - q0) < (alpha >> 2) + 2) {

					if (MathUtil.abs(p2 - p0) < beta) {
						int t1 = p1 + p0 + q0;
						int t2 = t1 + p2 + 2;
						// p0', p1', p2'
						pix[p0i] = (char) ((t2 + t1 + q1 + 2) >> 3);
						pix[p1i] = (char) (t2 >> 2);
						pix[p2i] = (char) ((2 * (p3 + p2) + t2 + 2) >> 3);
					} else {
						// p0'
						pix[p0i] = (char) ((2 * p1 + p0 + q1 + 2) >> 2);
					}
					if (MathUtil.abs(q2 - q0) < beta) {
						int t1 = p0 + q0 + q1;
						int t2 = t1 + q2 + 2;
						// q0', q1', q2'
						pix[xpos] = (char) ((p1 + t1 + t2 + 2) >> 3);
						pix[q1i] = (char) (t2 >> 2);
						pix[q2i] = (char) ((2 * (q3 + q2) + t2 + 2) >> 3);
					} else {
						// q0'
						pix[xpos] = (char) ((2 * q1 + q0 + p1 + 2) >> 2);
					}
				} else {
					int u = p1 + q1 + 2;

					pix[p0i] = (char) ((u + p1 + p0) >> 2);
					pix[xpos] = (char) ((u + q1 + q0) >> 2);
				}
			}
			xpos++;
		}
	}

	private static void filterChromaHorizontal(final char[] pix, int xpos, final int step, final int[] bSs, int qp) {
		// Same strength split as filterChromaVertical with a horizontal edge.
		int indexA = 52 + qp + state.alphaOffset;
		char alpha = MbTypeTable.alphaTable[indexA];
		byte beta = MbTypeTable.betaTable[52 + qp + state.betaOffset];
		if (bSs[0] < 4) {
			MathUtil.fill(thresholds, 4);

			for (int i = 0; i < 4; i++) {
				if (bSs[i] != 0) {
					thresholds[i] = MbTypeTable.tc0[indexA][bSs[i] - 1] + 1;
				}
			}
			H264Dsp.deblockChromaBsH(pix, xpos, step, alpha, beta, thresholds);
			return;
		}
		// Strong chroma filter for strength 4.
		H264Dsp.deblockChromaH(pix, xpos, step, alpha, beta);

	}

	/**
	 * Resets shared state, rebuilds VLC tables and releases frame buffers; resetContext does the
	 * same without the table rebuild.
	 */
	public static void resetDecoder() {
		DecoderState.reset();
		VlcTables.initTables();
		FrameBuffers.release();
	}

	/**
	 * Keeps the VLC tables built earlier, so it is used when only the stream, not the tables, has
	 * to start over.
	 */
	public static void resetContext() {
		DecoderState.reset();
		FrameBuffers.release();
	}

	/**
	 * Cropped size of the current picture, as set by the last accepted slice header.
	 */
	public static int getWidth() {
		return state.pic.widthPx;
	}

	public static int getHeight() {
		return state.pic.heightPx;
	}

	/**
	 * The plane getters return the shared live arrays, so later decoding overwrites what a caller
	 * holds.
	 */
	public static char[] getLumaPlane() {
		return FrameBuffers.lumaBuffer;
	}

	public static char[] getCbPlane() {
		return FrameBuffers.chromaUBuffer;
	}

	public static char[] getCrPlane() {
		return FrameBuffers.chromaVBuffer;
	}

}
