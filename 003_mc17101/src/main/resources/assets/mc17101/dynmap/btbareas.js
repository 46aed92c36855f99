// Dynmap client component "btbareas": loads the page script that shows the BTB area names.
componentconstructors['btbareas'] = function(dynmap, configuration) {
    var script = document.createElement('script');
    script.src = 'js/btbareas.main.js';
    script.onload = function() { btbareasStart(dynmap, configuration); };
    document.head.appendChild(script);
};
