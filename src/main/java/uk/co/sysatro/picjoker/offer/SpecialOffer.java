/*
 * Contract for an offer driven by the image and post events that SpecialOffers forwards.
 */
package uk.co.sysatro.picjoker.offer;

public interface SpecialOffer {
    void start();
    void stop();
    boolean isActive();
    int getPriority();
    void onImageProcessed();
    void onPost(String type);
    boolean checkCondition();
}
