/*
 * Water-jni: the water and fire backgrounds of NativeWrapper. Both read the RGB_565 source image
 * (surface) and write one step of the effect into texture, rows 0 to height-1. The effect's state
 * lives here between calls and is made anew when width or height change.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static int16_t *ripple, *ripplePrev;
static uint8_t *heat;
static int waterW, waterH, fireW, fireH, steps;
static uint32_t seed = 12345;

static int rnd(int n) {
	seed = seed * 1103515245u + 12345u;
	return (int) ((seed >> 16) % (uint32_t) n);
}

/* Rows the buffers hold, so a height past the image is clamped to it. */
static int rows(JNIEnv *env, jobject buffer, int width) {
	return (int) ((*env)->GetDirectBufferCapacity(env, buffer) / (2 * width));
}

static int clamp(int v, int lo, int hi) {
	return v < lo ? lo : (v > hi ? hi : v);
}

JNIEXPORT jint JNICALL Java_net_renvilio_effects_NativeWrapper_water(JNIEnv *env, jclass cls,
		jobject surface, jobject texture, jint width, jint height) {
	const uint16_t *src = (*env)->GetDirectBufferAddress(env, surface);
	uint16_t *dst = (*env)->GetDirectBufferAddress(env, texture);
	int imageRows = rows(env, texture, width);
	int w = width, h = clamp(height, 0, imageRows), x, y;
	if (src == NULL || dst == NULL || w < 3 || h < 3) return 0;
	if (w != waterW || h != waterH) {
		free(ripple);
		free(ripplePrev);
		ripple = calloc((size_t) w * h, sizeof(int16_t));
		ripplePrev = calloc((size_t) w * h, sizeof(int16_t));
		waterW = w;
		waterH = h;
	}
	/* A drop every few steps keeps the surface moving. */
	if (steps++ % 8 == 0) {
		int cx = 2 + rnd(w - 4), cy = 2 + rnd(h - 4);
		for (y = cy - 1; y <= cy + 1; y++)
			for (x = cx - 1; x <= cx + 1; x++)
				ripple[y * w + x] = 400;
	}
	/* Half the sum of the four neighbours less the value two steps back, then damped. */
	for (y = 1; y < h - 1; y++) {
		for (x = 1; x < w - 1; x++) {
			int i = y * w + x;
			int v = ((ripple[i - 1] + ripple[i + 1] + ripple[i - w] + ripple[i + w]) >> 1) - ripplePrev[i];
			ripplePrev[i] = (int16_t) (v - (v >> 5));
		}
	}
	int16_t *swap = ripple;
	ripple = ripplePrev;
	ripplePrev = swap;
	/* Each pixel is the source pixel displaced by the local slope of the field. */
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int i = y * w + x;
			int dx = (x > 0 && x < w - 1) ? ripple[i - 1] - ripple[i + 1] : 0;
			int dy = (y > 0 && y < h - 1) ? ripple[i - w] - ripple[i + w] : 0;
			int sx = clamp(x + (dx >> 5), 0, w - 1), sy = clamp(y + (dy >> 5), 0, imageRows - 1);
			dst[i] = src[sy * w + sx];
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_net_renvilio_effects_NativeWrapper_fire(JNIEnv *env, jclass cls,
		jobject surface, jobject texture, jint width, jint height) {
	const uint16_t *src = (*env)->GetDirectBufferAddress(env, surface);
	uint16_t *dst = (*env)->GetDirectBufferAddress(env, texture);
	int w = width, h = clamp(height, 0, rows(env, texture, width)), x, y;
	if (src == NULL || dst == NULL || w < 3 || h < 3) return 0;
	if (w != fireW || h != fireH) {
		free(heat);
		heat = calloc((size_t) w * h, 1);
		fireW = w;
		fireH = h;
	}
	/* Random heat along the bottom row. */
	for (x = 0; x < w; x++)
		heat[(h - 1) * w + x] = (uint8_t) (rnd(4) ? 160 + rnd(96) : rnd(64));
	/* Each cell the average of the cells below it less a little cooling. */
	for (y = 0; y < h - 1; y++) {
		int below2 = (y + 2 < h ? y + 2 : y + 1) * w;
		for (x = 0; x < w; x++) {
			int b = (y + 1) * w;
			int sum = heat[b + (x > 0 ? x - 1 : x)] + heat[b + x] + heat[b + (x < w - 1 ? x + 1 : x)] + heat[below2 + x];
			int v = sum / 4 - 2;
			heat[y * w + x] = (uint8_t) (v < 0 ? 0 : v);
		}
	}
	/* Each pixel blended towards a black-red-yellow-white ramp by its heat. */
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int i = y * w + x, t = heat[i];
			int r = clamp(t * 3, 0, 255), g = clamp(t * 3 - 255, 0, 255), b = clamp(t * 3 - 510, 0, 255);
			uint16_t p = src[i];
			int sr = (p >> 11) << 3, sg = ((p >> 5) & 63) << 2, sb = (p & 31) << 3;
			sr = (sr * (255 - t) + r * t) / 255;
			sg = (sg * (255 - t) + g * t) / 255;
			sb = (sb * (255 - t) + b * t) / 255;
			dst[i] = (uint16_t) (((sr >> 3) << 11) | ((sg >> 2) << 5) | (sb >> 3));
		}
	}
	return 0;
}
