package qrcode.decoder;

import d9.e_2;
import d9.i_2;

import i8.c_2;
import i8.f_2;
import i8.j_2;
import i8.l_2;
import i8.n_2;
import i8.o_2;
import i8.p_2;

import java.util.List;
import java.util.Map;

import m8.b_2;
import m8.g_2;

/**
 * Decodes a QR code from the image. The PURE_BARCODE hint selects a path that samples the image
 * directly, with no detector step.
 */
public class QRCodeReader implements l_2 {

	private static final p_2[] NO_POINTS = new p_2[0];

	private final e_2 decoder = new e_2();

	@Override
	public final n_2 d(c_2 image, Map hints)
			throws f_2, j_2 {
		m8.e_2 decoderResult;
		p_2[] points;
		// With PURE_BARCODE the image is taken to hold only the code, so no result points are
		// found and NO_POINTS is reported.
		if (hints != null && hints.containsKey(i8.e_2.PURE_BARCODE)) {
			b_2 bits = extractPureBits(image.a());
			decoderResult = decoder.c(bits, hints);
			points = NO_POINTS;
		} else {
			g_2 detectorResult = new e9.c_2(image.a()).e(hints);
			decoderResult = decoder.c(detectorResult.a(), hints);
			points = detectorResult.b();
		}

		if (decoderResult.d() instanceof i_2) {
			((i_2) decoderResult.d()).a(points);
		}

		n_2 result = new n_2(decoderResult.h(), decoderResult.e(), points, i8.a_2.QR_CODE);
		List<byte[]> byteSegments = decoderResult.a();
		if (byteSegments != null) {
			result.h(o_2.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.b();
		if (ecLevel != null) {
			result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		if (decoderResult.i()) {
			result.h(o_2.STRUCTURED_APPEND_SEQUENCE, decoderResult.g());
			result.h(o_2.STRUCTURED_APPEND_PARITY, decoderResult.f());
		}
		return result;
	}

	@Override
	public void c() {}

	/**
	 * Samples one bit per module between the top-left and bottom-right black pixels. Any failed
	 * geometry check throws rather than returning a partial matrix.
	 */
	private static b_2 extractPureBits(b_2 image) throws j_2 {

		int[] leftTopBlack = image.j();
		int[] rightBottomBlack = image.e();

		if (leftTopBlack == null || rightBottomBlack == null) {
			throw j_2.a();
		}

		float moduleSize = computeModuleSize(leftTopBlack, image);

		int top = leftTopBlack[1];
		int bottom = rightBottomBlack[1];
		int left = leftTopBlack[0];
		int right = rightBottomBlack[0];

		// Sanity check!
		if (left >= right || top >= bottom) {
			throw j_2.a();
		}

		// When the box is not square, only the height is trusted. The right edge is moved to
		// square it and must still lie inside the image width.
		if (bottom - top != right - left) {
			// Assume it's a square, so use height as the width
			right = left + (bottom - top);
			if (right >= image.k()) {
				// Abort if that would not fit in this image
				throw j_2.a();
			}
		}

		// The +1 counts both edge pixels. A 210-pixel span at 10.0 pixels per module gives 21
		// modules.
		int matrixWidth = Math.round((right - left + 1) / moduleSize);
		int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw j_2.a();
		}
		if (matrixHeight != matrixWidth) {
			// Only possibly decode square regions
			throw j_2.a();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module.
		int nudge = (int) (moduleSize / 2.0f);
		// At 10.0 pixels per module the nudge is 5, which puts the first sample near the centre of
		// the first module.
		top += nudge;
		left += nudge;

		// But careful that this does not sample off the edge
		// "right" is the farthest-right valid pixel location -- right+1 is not necessarily
		// This is positive by how much the inner x loop below would be too large
		int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
		// Example: left 105 after the nudge, right 309, 21 modules of 10.0 pixels. 105 + 200 - 309
		// is negative, so there is no shift. A shift back may never exceed the nudge.
		if (nudgedTooFarRight > 0) {
			if (nudgedTooFarRight > nudge) {
				// Neither way fits; abort
				throw j_2.a();
			}
			left -= nudgedTooFarRight;
		}
		// See logic above
		int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
		if (nudgedTooFarDown > 0) {
			if (nudgedTooFarDown > nudge) {
				// Neither way fits; abort
				throw j_2.a();
			}
			top -= nudgedTooFarDown;
		}

		// Now just read off the bits
		b_2 bits = new b_2(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			int iOffset = top + (int) (y * moduleSize);
			for (int x = 0; x < matrixWidth; x++) {
				if (image.d(left + (int) (x * moduleSize), iOffset)) {
					bits.n(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Walks diagonally from the top-left black pixel across the finder pattern. The fifth colour
	 * change comes after 7 modules, so a 70-pixel walk gives 10.0.
	 */
	private static float computeModuleSize(int[] leftTopBlack, b_2 image)
			throws j_2 {
		int height = image.h();
		int width = image.k();
		int x = leftTopBlack[0];
		int y = leftTopBlack[1];
		boolean inBlack = true;
		int transitions = 0;
		while (x < width && y < height) {
			if (inBlack != image.d(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
			x++;
			y++;
		}
		// Reaching the image edge before the fifth change means no whole finder pattern was
		// crossed.
		if (x == width || y == height) {
			throw j_2.a();
		}


		return (x - leftTopBlack[0]) / 7.0f;
	}
}
