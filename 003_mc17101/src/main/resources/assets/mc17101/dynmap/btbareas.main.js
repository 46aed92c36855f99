// Shows the name of each BTB area (from btbareas.data.json, written by the mod) on the Dynmap web map.
// The area outlines themselves are Dynmap area markers that the mod adds through the marker API.
function btbareasStart(dynmap, configuration) {
    var layer = new L.LayerGroup();
    dynmap.map.addLayer(layer);

    function visible(area, zoom, thresholds) {
        var min = area.level > 0 ? thresholds[Math.min(area.level, thresholds.length - 1)] : -1;
        return zoom >= min;
    }

    function draw(data) {
        layer.clearLayers();
        if (!data || !data.areas || !dynmap.world) return;
        var zoom = dynmap.map.getZoom();
        var thresholds = data.thresholds || [-1];
        for (var id in data.areas) {
            var area = data.areas[id];
            if (area.world !== dynmap.world.name || area.nx === undefined || !visible(area, zoom, thresholds)) continue;
            var at = dynmap.getProjection().fromLocationToLatLng({ x: area.nx, y: 64, z: area.nz });
            var label = $('<span/>').text(area.short || area.label)
                .css({ color: area.color, 'font-family': area.font, 'white-space': 'nowrap' });
            layer.addLayer(L.marker(at, { icon: L.divIcon({ className: 'btbareas-label', html: label[0].outerHTML }) }));
        }
    }

    var last = null;
    function load() {
        $.getJSON('js/btbareas.data.json?' + Date.now(), function(data) { last = data; draw(data); });
    }
    $(dynmap).bind('mapchanged', function() { draw(last); });
    dynmap.map.on('zoomend', function() { draw(last); });
    load();
    setInterval(load, 30000);
}
