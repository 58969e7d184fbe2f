// Stand-in for the MaterialShowcaseView library's uk.co.deanwild.materialshowcaseview.ShowcaseConfig (the library is not served here).
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings shared by the items of a sequence. The app builds it with its defaults only, so it
 * carries nothing here: each item keeps the settings its builder gave it.
 */
public class ShowcaseConfig {
}
