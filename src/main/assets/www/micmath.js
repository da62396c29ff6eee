// The offline player's arithmetic. Main copies this file to Flipbook/micmath.js, beside the player.

// The size that fits a page image of w x h into maxW x maxH, keeping its proportions.
// Example: a 1000 x 1500 page on a 400 x 900 screen gives 400 x 600.
function fitSize(w, h, maxW, maxH) {
  var scale = Math.min(maxW / w, maxH / h);
  return { width: Math.floor(w * scale), height: Math.floor(h * scale) };
}
