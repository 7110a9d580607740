/*
 * Turns a binarized image into a QR Code result. With the pure-barcode hint it samples an already
 * cropped, unrotated code directly; otherwise a Detector finds the code and supplies its module
 * grid and corner points. Either way the grid goes to the shared Decoder, whose output is wrapped
 * in a Result with mirrored-point correction and optional metadata. Pure mode first measures the
 * module size along the diagonal of the top-left finder pattern, then samples one pixel near the
 * centre of each module.
 */
package qrcode.decoder;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.detector.Detector;

public class QRCodeReader implements Reader {

	private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

	/**
	 * Created once and reused by every decode call on this reader.
	 */
	private final Decoder decoder = new Decoder();

	@Override
	public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
		// Passing null hints means the detector path is always taken here.
		return decode(image, null);
	}

	@Override
	public final Result decode(BinaryBitmap image, Map hints)
			throws NotFoundException, ChecksumException, FormatException {
		DecoderResult decoderResult;
		ResultPoint[] points;
		// Only the presence of the PURE_BARCODE key matters, not its value. Pure mode returns an
		// empty point array because nothing is detected.
		if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
			BitMatrix bits = extractPureBits(image.getBlackMatrix());
			decoderResult = decoder.decode(bits, hints);
			points = NO_POINTS;
		} else {
			DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
			decoderResult = decoder.decode(detectorResult.getBits(), hints);
			points = detectorResult.getPoints();
		}

		// Lets the decoder's metadata adjust the points when the code was read mirrored; in pure
		// mode the array is empty, so there is nothing to adjust.
		if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
			((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
		}

		Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
		// Byte segments and EC level are added only when the decoder supplied them;
		// structured-append sequence and parity are added together or not at all.
		List<byte[]> byteSegments = decoderResult.getByteSegments();
		if (byteSegments != null) {
			result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.getECLevel();
		if (ecLevel != null) {
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		if (decoderResult.hasStructuredAppend()) {
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
		}
		return result;
	}

	@Override
	public void reset() {}

	/**
	 * Expects a code that fills the region bounded by its outermost black pixels, with no
	 * rotation. Example: a 21-module code at 4 px per module starting at x=10 spans 10..93, so
	 * (93-10+1)/4 = 21 modules; nudge 2 moves left to 12, and samples fall at x = 12, 16, ..., 92,
	 * each mid-module. Every failure throws NotFoundException rather than returning partial bits.
	 */
	private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

		int[] leftTopBlack = image.getTopLeftOnBit();
		int[] rightBottomBlack = image.getBottomRightOnBit();

		// Null here means the image has no black pixel at all.
		if (leftTopBlack == null || rightBottomBlack == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		float moduleSize = computeModuleSize(leftTopBlack, image);

		int top = leftTopBlack[1];
		int bottom = rightBottomBlack[1];
		int left = leftTopBlack[0];
		int right = rightBottomBlack[0];

		// Sanity check!
		if (left >= right || top >= bottom) {
			throw NotFoundException.getNotFoundInstance();
		}

		// When width and height disagree the height wins; right is moved to make a square, whether
		// that widens or narrows the region.
		if (bottom - top != right - left) {
			// Assume it's a square, so use height as the width
			right = left + (bottom - top);
			if (right >= image.getWidth()) {
				// Abort if that would not fit in this image
				throw NotFoundException.getNotFoundInstance();
			}
		}

		// Adding 1 counts both edge pixels, and rounding absorbs small errors in the measured
		// module size.
		int matrixWidth = Math.round((right - left + 1) / moduleSize);
		int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		if (matrixHeight != matrixWidth) {
			// Only possibly decode square regions
			throw NotFoundException.getNotFoundInstance();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module.
		int nudge = (int) (moduleSize / 2.0f);
		top += nudge;
		left += nudge;

		// But careful that this does not sample off the edge
		// "right" is the farthest-right valid pixel location -- right+1 is not necessarily
		// This is positive by how much the inner x loop below would be too large
		int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
		if (nudgedTooFarRight > 0) {
			// The shift back may not exceed the nudge, or the first column would start left of the
			// code's real edge.
			if (nudgedTooFarRight > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			left -= nudgedTooFarRight;
		}
		// See logic above
		int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
		if (nudgedTooFarDown > 0) {
			if (nudgedTooFarDown > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			top -= nudgedTooFarDown;
		}

		// Now just read off the bits
		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			// Truncating each product y * moduleSize, instead of stepping by a rounded size, keeps
			// fractional module sizes from drifting over many rows.
			int iOffset = top + (int) (y * moduleSize);
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + (int) (x * moduleSize), iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Walks the diagonal from the top-left black pixel and stops at the fifth colour change, the
	 * first pixel past a 1:1:3:1:1 finder pattern, which is 7 modules wide. Example at 4 px per
	 * module: changes occur at offsets 4, 8, 20, 24 and 28, so the result is 28 / 7 = 4.0.
	 */
	private static float computeModuleSize(int[] leftTopBlack, BitMatrix image)
			throws NotFoundException {
		int height = image.getHeight();
		int width = image.getWidth();
		int x = leftTopBlack[0];
		int y = leftTopBlack[1];
		boolean inBlack = true;
		int transitions = 0;
		while (x < width && y < height) {
			if (inBlack != image.get(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
			x++;
			y++;
		}
		// Reaching the right or bottom edge means fewer than five changes were seen.
		if (x == width || y == height) {
			throw NotFoundException.getNotFoundInstance();
		}


		return (x - leftTopBlack[0]) / 7.0f;
	}
}
