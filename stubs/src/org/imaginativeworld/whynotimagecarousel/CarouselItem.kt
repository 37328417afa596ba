// Stand-in for Why-Not-Image-Carousel 1.x (org.imaginativeworld.whynotimagecarousel): a small working replacement
// with only the members this app calls (the library is not served by any registry).
package org.imaginativeworld.whynotimagecarousel

data class CarouselItem(val imageUrl: String? = null)
