/*
 * Wraps asset names in resources that load nothing until their decode runs.
 */
package jp.ralrerel.musashi;

class ImageLoader {
    static ImageResource loadImage(String name) {
        return new ImageResource(name);
    }

    static SoundData loadSound(String name) {
        return new SoundData(name);
    }
}
