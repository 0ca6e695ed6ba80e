package com.jalnorio.jpushdemo.domain;

/**
 * Declares no fields. The comments record only the JSON shape of an item and the channel codes.
 */
public class InfoItem {
	 // 			"categoryCode": "4160a34d1290",
	 			
//	 			"domain":"test1A".
//	 			"channel":"test1A".
//	 			"article":"test1A".
//	 			"des":"test1A".
//	 			"publishTime":"2014-01-01 10:23:23".
//	 			"picForMobile":"xx.jpg".
//	 			"pic1":"xx.jpg".
//	 			"pic2":"xx.jpg".
//	 			"pic3":"xx.jpg".
//	 			"previewLogo":"xx.jpg".
//	 			"contentLogo":"xx.jpg".
//	 			"shareDes":"xx.jpg".
//	 			"sort":1.
}

/*channelcode                                                           sitecode
               "allinfomobile":"4160a34d1290"
               "allinfopc":"41c733661290"
               "whatytoutiao":"41c733a81290"
               "whatytv":"41c753041290"
               "whatynews":"ed0f0fea1304"*/
