// Stand-in for the FishBun library's com.sangcomz.fishbun.adapter.image.impl.GlideAdapter (served by no
// registry): the image loader of FishBun's own album grid. The stand-in hands the choice to the system
// picker, which draws its own thumbnails, so there is nothing for it to load.
package com.sangcomz.fishbun.adapter.image.impl;

public class GlideAdapter {
    public GlideAdapter() {
    }
}
