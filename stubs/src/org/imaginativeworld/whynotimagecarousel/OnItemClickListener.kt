// Stand-in for Why-Not-Image-Carousel 1.x (org.imaginativeworld.whynotimagecarousel): a small working replacement
// with only the members this app calls (the library is not served by any registry).
package org.imaginativeworld.whynotimagecarousel

interface OnItemClickListener {
    fun onClick(position: Int, carouselItem: CarouselItem)

    fun onLongClick(position: Int, dataObject: CarouselItem)
}
