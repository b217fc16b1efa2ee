// Stand-in for the app's servers (loopback test server): the server's own small data set.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The stand-in server's data for a corner of Ahwaz (about 48.67 E, 31.32 N), as JSON: a grid of
 * named road nodes and the roads through them, restriction zones, bus and metro lines, users with
 * their past contributions, point and road reports, place documents, dynamic menu layers, icons
 * and tile looks. Point ids, layer ids and tags match the app's local database seed.
 */
final class StandInData {

    private static final String JSON = """
        {
          "city": {"code": "ahvaz", "name": "اهواز", "lng": 48.6706, "lat": 31.3183},
          "nodes": {
            "A1": [48.655, 31.305], "B1": [48.665, 31.305], "C1": [48.675, 31.305], "D1": [48.685, 31.305], "E1": [48.695, 31.305],
            "A2": [48.655, 31.315], "B2": [48.665, 31.315], "C2": [48.675, 31.315], "D2": [48.685, 31.315], "E2": [48.695, 31.315],
            "A3": [48.655, 31.325], "B3": [48.665, 31.325], "C3": [48.675, 31.325], "D3": [48.685, 31.325], "E3": [48.695, 31.325],
            "A4": [48.655, 31.335], "B4": [48.665, 31.335], "C4": [48.675, 31.335], "D4": [48.685, 31.335], "E4": [48.695, 31.335]
          },
          "roads": [
            {"id": 1, "name": "بلوار گلستان", "kind": "boulevard", "speed": 60, "pano": 1, "via": ["A1", "B1", "C1"]},
            {"id": 2, "name": "پل هفتم", "kind": "bridge", "speed": 60, "pano": 1, "via": ["C1", "D1"]},
            {"id": 3, "name": "بلوار پاسداران", "kind": "boulevard", "speed": 70, "pano": 1, "via": ["E1", "E2", "E3", "E4"]},
            {"id": 4, "name": "خیابان شریعتی", "kind": "street", "speed": 50, "pano": 1, "via": ["A1", "A2", "A3", "A4"]},
            {"id": 5, "name": "خیابان سلمان فارسی", "kind": "street", "speed": 50, "pano": 1, "via": ["B1", "B2", "B3", "B4"]},
            {"id": 6, "name": "خیابان حافظ", "kind": "street", "speed": 40, "pano": 2, "oneway": true, "via": ["C1", "C2", "C3", "C4"]},
            {"id": 7, "name": "پل سفید", "kind": "bridge", "speed": 50, "pano": 1, "via": ["C2", "D2"]},
            {"id": 8, "name": "خیابان نادری", "kind": "street", "speed": 50, "pano": 1, "via": ["A3", "B3", "C3"]},
            {"id": 9, "name": "پل نادری", "kind": "bridge", "speed": 50, "pano": 1, "via": ["C3", "D3"]},
            {"id": 10, "name": "کیانپارس، خیابان هفتم", "kind": "residential", "speed": 30, "pano": 2, "via": ["D1", "D2", "D3", "D4"]},
            {"id": 11, "name": "بلوار ساحلی غربی", "kind": "primary", "speed": 60, "pano": 1, "via": ["A4", "B4", "C4"]},
            {"id": 12, "name": "خیابان امانیه", "kind": "street", "speed": 40, "pano": 2, "via": ["A2", "B2", "C2"]},
            {"id": 13, "name": "کیانپارس، خیابان اصلی", "kind": "boulevard", "speed": 60, "pano": 1, "via": ["D3", "E3"]},
            {"id": 14, "name": "خیابان زیتون", "kind": "street", "speed": 50, "pano": 2, "via": ["D1", "E1"]},
            {"id": 15, "name": "بلوار ساحلی شرقی", "kind": "primary", "speed": 60, "pano": 1, "via": ["D4", "E4"]},
            {"id": 16, "name": "کوچه بهار", "kind": "alley", "speed": 20, "pano": 2, "via": ["D2", "E2"]},
            {"id": 17, "name": "پیاده‌راه پل معلق", "kind": "footway", "speed": 0, "pano": 2, "via": ["C4", "D4"]}
          ],
          "kinds": {
            "boulevard": {"width": 7, "color": "#ffffff", "weight": 1.0, "sensitivity": 1.0},
            "primary": {"width": 6, "color": "#fff3c4", "weight": 0.9, "sensitivity": 1.0},
            "bridge": {"width": 6, "color": "#eceff1", "weight": 0.9, "sensitivity": 1.0},
            "street": {"width": 5, "color": "#ffffff", "weight": 0.6, "sensitivity": 0.8},
            "residential": {"width": 4, "color": "#ffffff", "weight": 0.3, "sensitivity": 0.4},
            "alley": {"width": 3, "color": "#ffffff", "weight": 0.15, "sensitivity": 0.2},
            "footway": {"width": 2, "color": "#c8a27a", "weight": 0.0, "sensitivity": 0.0}
          },
          "traffic": {"rush": [[7, 9], [13, 14], [17, 20]], "night": [[22, 24], [0, 6]], "factor": {"rush": 0.5, "day": 0.8, "night": 1.0}},
          "zones": {
            "traffic_zone": [[48.670, 31.315], [48.688, 31.315], [48.688, 31.328], [48.670, 31.328]],
            "odd_even": [[48.662, 31.308], [48.698, 31.308], [48.698, 31.335], [48.662, 31.335]]
          },
          "speeds": {"walk": 5, "bike": 14, "access": 15, "bus": 22, "metro": 45},
          "waits": {"taxi": 240, "busDwell": 20, "transferPenalty": 900, "walkPenalty": 3, "stopWalk": 800},
          "fares": {"bus": 3000, "metro": 4000, "taxiBase": 8000, "taxiPerKm": 2500, "taxiPerMinute": 300, "sharedFactor": 0.5,
                    "fuelPerKm": 150, "round": 500,
                    "zoneFee": {"traffic_zone": {"title": "طرح ترافیک", "amount": 25000}, "odd_even": {"title": "طرح زوج و فرد", "amount": 10000}}},
          "cameras": [[48.695, 31.320], [48.660, 31.325], [48.680, 31.305], [48.670, 31.335]],
          "busLines": [
            {"id": "12", "title": "خط ۱۲", "color": "#f4511e", "headway": 600, "stops": [["A3", "میدان ساعت"], ["B3", "چهارراه نادری"], ["C3", "نادری شرقی"], ["D3", "کیانپارس"], ["E3", "پاسداران"]]},
            {"id": "20", "title": "خط ۲۰", "color": "#6d4c41", "headway": 720, "stops": [["B1", "گلستان"], ["B2", "امانیه"], ["B3", "چهارراه نادری"], ["B4", "ساحلی"]]}
          ],
          "metroLines": [
            {"id": "1", "title": "خط ۱ مترو", "color": "#e53935", "headway": 480, "stations": [["کوی ملت", 48.652, 31.331], ["میدان شهدا", 48.672, 31.322], ["دانشگاه", 48.688, 31.309]]}
          ],
          "users": [
            {"id": 3, "name": "رضا", "tempId": 318204, "color": "#8e24aa", "policy": "accept", "home": [48.6612, 31.3204], "follows": [7],
             "events": [["AddPoint", "بیمارستان اروند", 1, 10], ["AddPoint", "پارکینگ امانیه", 4, 10], ["EditPoint", "جایگاه سوخت زیتون", 9, 5], ["ValidatePoint", "درمانگاه شبانه‌روزی امید", 40, 2]]},
            {"id": 5, "name": "سارا", "tempId": 550917, "color": "#d81b60", "policy": "manual", "home": [48.6790, 31.3160], "follows": [],
             "events": [["AddPoint", "پارک لاله", 2, 10], ["RoadReport", "خیابان نادری", 3, 3], ["RoadReport", "پل سفید", 6, 3], ["AddPoint", "جایگاه سوخت کیانپارس", 20, 10], ["EditPoint", "بیمارستان رازی", 25, 5]]},
            {"id": 7, "name": "علی", "tempId": 704466, "color": "#3949ab", "policy": "always", "home": [48.6655, 31.3188], "follows": [12, 3],
             "events": [["AddPoint", "جایگاه سوخت نادری", 0, 10], ["AddPoint", "درمانگاه شبانه‌روزی امید", 1, 10], ["AddPoint", "پارکینگ طبقاتی نادری", 5, 10], ["EditPoint", "بیمارستان گلستان", 12, 5], ["AddPoint", "ایستگاه راه‌آهن اهواز", 35, 10], ["AddPoint", "فرودگاه بین‌المللی اهواز", 90, 10]]},
            {"id": 9, "name": "نرگس", "tempId": 912035, "color": "#00897b", "policy": "reject", "password": false, "home": [48.6893, 31.3301], "follows": [],
             "events": [["ValidatePoint", "بیمارستان امام خمینی", 2, 2], ["ValidatePoint", "بیمارستان اروند", 2, 2], ["ValidatePoint", "پارکینگ امانیه", 3, 2]]},
            {"id": 12, "name": "مریم", "tempId": 120588, "color": "#f4511e", "policy": "accept", "home": [48.6843, 31.3122], "follows": [7],
             "events": [["EditPoint", "بیمارستان اروند", 1, 5], ["EditPoint", "جایگاه سوخت کیانپارس", 8, 5], ["AddPoint", "پارک ساحلی", 15, 10], ["RoadReport", "بلوار پاسداران", 16, 3], ["AddPoint", "بیمارستان رازی", 60, 10], ["AddPoint", "بیمارستان امام خمینی", 200, 10]]},
            {"id": 15, "name": "حسین", "tempId": 153377, "color": "#6d4c41", "policy": "manual", "home": [48.6571, 31.3093], "follows": [],
             "events": [["RoadReport", "بلوار گلستان", 4, 3], ["RoadReport", "خیابان شریعتی", 11, 3]]},
            {"id": 18, "name": "زهرا", "tempId": 186240, "color": "#43a047", "policy": "accept", "home": [48.6931, 31.3349], "follows": [],
             "events": [["AddPoint", "پارکینگ امانیه", 6, 10], ["AddPoint", "جایگاه سوخت زیتون", 6, 10], ["ValidatePoint", "جایگاه سوخت نادری", 29, 2]]},
            {"id": 21, "name": "محمد", "tempId": 219901, "color": "#1e88e5", "policy": "manual", "home": [48.6702, 31.3275], "follows": [],
             "events": [["AddPoint", "بیمارستان گلستان", 45, 10], ["AddPoint", "پارک لاله", 50, 10], ["EditPoint", "ایستگاه راه‌آهن اهواز", 70, 5]]},
            {"id": 24, "name": "فاطمه", "tempId": 240173, "color": "#fdd835", "policy": "accept", "home": [48.6760, 31.3066], "follows": [],
             "events": [["ValidatePoint", "بیمارستان گلستان", 1, 2], ["RoadReport", "کوچه بهار", 1, 3], ["EditPoint", "پارک ساحلی", 3, 5]]},
            {"id": 27, "name": "امیر", "tempId": 275512, "color": "#5e35b1", "policy": "reject", "password": false, "home": [48.6624, 31.3327], "follows": [],
             "events": [["AddPoint", "پل سفید", 18, 10], ["RoadReport", "پل نادری", 19, 3], ["RoadReport", "بلوار ساحلی غربی", 22, 3]]},
            {"id": 30, "name": "لیلا", "tempId": 301849, "color": "#00acc1", "policy": "always", "home": [48.6809, 31.3211], "follows": [],
             "events": [["EditPoint", "درمانگاه شبانه‌روزی امید", 0, 5]]},
            {"id": 33, "name": "بهرام", "tempId": 336620, "color": "#546e7a", "policy": "manual", "home": [48.6905, 31.3087], "follows": [],
             "events": [["AddPoint", "جایگاه سوخت کیانپارس", 120, 10], ["AddPoint", "بیمارستان اروند", 150, 10], ["EditPoint", "پارکینگ طبقاتی نادری", 160, 5], ["AddPoint", "پارک ساحلی", 300, 10], ["AddPoint", "فرودگاه بین‌المللی اهواز", 400, 10]]}
          ],
          "actions": {
            "AddPoint": {"desc": "مکان «%s» را افزودید", "icon": "marker", "score": 10},
            "EditPoint": {"desc": "مکان «%s» را ویرایش کردید", "icon": "marker", "score": 5},
            "ValidatePoint": {"desc": "درستی «%s» را بررسی کردید", "icon": "marker", "score": 2},
            "RoadReport": {"desc": "گزارش راه «%s» را فرستادید", "icon": "bridge", "score": 3},
            "Feedback": {"desc": "نظر شما درباره نسخه %s ثبت شد", "icon": "feedback", "score": 5},
            "ContactUs": {"desc": "پیام «%s» را فرستادید", "icon": "contact", "score": 2},
            "UserRegistered": {"desc": "به جمع کاربران پیوستید", "icon": "personal", "score": 5},
            "AddBadge": {"desc": "نشان «%s» را گرفتید", "icon": "badge", "score": 0}
          },
          "badges": [[10, "همیار تازه‌کار"], [20, "همیار برنزی"], [50, "همیار نقره‌ای"], [100, "همیار طلایی"]],
          "levels": [[0, "تازه‌وارد"], [15, "همیار"], [30, "همیار فعال"], [50, "همیار ویژه"]],
          "odMatch": 40,
          "boards": {"0": 0, "1": 7, "2": 30},
          "points": [
            {"id": 1, "x": 5416316.6, "y": 3673139.5}, {"id": 2, "x": 5419901.1, "y": 3675068.0},
            {"id": 3, "x": 5418164.5, "y": 3676084.5}, {"id": 4, "x": 5421537.5, "y": 3673856.1},
            {"id": 5, "x": 5421815.8, "y": 3674898.6}, {"id": 6, "x": 5418587.5, "y": 3674638.0},
            {"id": 7, "x": 5420146.0, "y": 3671901.7}, {"id": 8, "x": 5428161.0, "y": 3676644.9},
            {"id": 9, "x": 5416639.4, "y": 3675276.5}, {"id": 10, "x": 5418698.9, "y": 3674572.8},
            {"id": 11, "x": 5419032.8, "y": 3673725.8}, {"id": 14, "x": 5418921.5, "y": 3674377.3}
          ],
          "pointReports": [
            {"pointId": 6, "kind": "new"}, {"pointId": 14, "kind": "new"}, {"pointId": 4, "kind": "edit"},
            {"pointId": 7, "kind": "flag"}, {"pointId": 11, "kind": "edit"}, {"pointId": 8, "kind": "edit"}
          ],
          "roadReports": [
            {"id": 1, "roadId": 8, "kind": "closed", "at": 0.5}, {"id": 2, "roadId": 3, "kind": "speed", "at": 0.3},
            {"id": 3, "roadId": 16, "kind": "oneway", "at": 0.5}, {"id": 4, "roadId": 10, "kind": "closed", "at": 0.8},
            {"id": 5, "roadId": 1, "kind": "name", "at": 0.2}
          ],
          "reportRadius": 8000,
          "nearbyRadius": 150,
          "pageSize": 10,
          "documents": {
            "1001": [[5001, 1], [5002, 1], [5003, 20016]],
            "1002": [[5004, 1]],
            "1003": [],
            "1004": [[5005, 1], [5006, 30000]]
          },
          "dynamicLayers": [
            {"key": "transport", "title": "حمل‌ونقل", "icon": "bus", "order": 10, "merged": false, "tag": "points", "categoryId": 0, "active": false,
             "layers": [{"id": 3, "title": "فرودگاه", "icon": "airport", "type": "point"}, {"id": 4, "title": "ایستگاه راه‌آهن", "icon": "train", "type": "point"}]},
            {"key": "green_space", "title": "فضای سبز", "icon": "park", "order": 11, "merged": true, "tag": "polygons", "categoryId": 101, "active": false, "layers": []}
          ],
          "overlays": {"air_quality": {"minZoom": 10, "maxZoom": 18, "radiusKm": 4, "size": 64, "base": 35, "peak": 140, "reach": 350}},
          "panorama": {"step": 10, "maxSnap": 30},
          "icons": {
            "hospital": ["#e53935", "cross"], "fuel": ["#fb8c00", "square"], "parking": ["#1e88e5", "square"],
            "airport": ["#5e35b1", "diamond"], "train": ["#6d4c41", "square"], "bridge": ["#546e7a", "diamond"],
            "bus": ["#43a047", "circle"], "taxi": ["#fdd835", "circle"], "metro": ["#d81b60", "circle"],
            "park": ["#2e7d32", "circle"], "personal": ["#3f51b5", "circle"], "marker": ["#e53935", "circle"],
            "feedback": ["#00897b", "diamond"], "contact": ["#00acc1", "square"], "badge": ["#ffb300", "diamond"]
          },
          "tiles": {
            "base": {"background": "#f2efe9", "roads": true},
            "satellite": {"background": "#4a5a3a", "roads": true, "grain": true},
            "traffic": {"traffic": true},
            "3d": {"blocks": true},
            "tarh": {"zone": "traffic_zone", "color": "#55e53935"},
            "odd_even": {"zone": "odd_even", "color": "#44fb8c00"}
          }
        }
        """;

    private static JsonObject root;

    private StandInData() {
    }

    static synchronized JsonObject get() {
        if (root == null) {
            root = new JsonParser().parse(JSON).getAsJsonObject();
        }
        return root;
    }

    static JsonObject obj(String key) {
        return get().getAsJsonObject(key);
    }

    static JsonArray arr(String key) {
        return get().getAsJsonArray(key);
    }

    static double[] lngLat(JsonElement pair) {
        JsonArray a = pair.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    static double[][] ring(JsonArray corners) {
        double[][] ring = new double[corners.size()][];
        for (int i = 0; i < corners.size(); i++) {
            ring[i] = lngLat(corners.get(i));
        }
        return ring;
    }
}
