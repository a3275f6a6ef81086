/*
 * Plain stand-in for the charting library, which can't be loaded here.
 *
 * The program loads a chart page, puts window.InjectedObject on it and calls loadChartLibrary();
 * the page answers with InjectedObject.chartLibraryLoaded(), and the program then calls drawChart().
 * drawChart() reads the options (getOptionsJson) and the data table (getDataJson: "cols" with
 * label/type, "rows" with "c" cells holding "v" and an optional display text "f") and draws them
 * on the page's canvas. Each page sets CHART_KIND: pie, bar, columns, lines, area or scatter.
 */

var CHART_COLORS = ['#3366cc', '#dc3912', '#ff9900', '#109618', '#990099',
                    '#0099c6', '#dd4477', '#66aa00', '#b82e2e', '#316395'];
var chartLast = null;

function loadChartLibrary() {
    // Nothing to fetch: the drawing code below is the library.
    InjectedObject.chartLibraryLoaded();
}

function drawChart() {
    chartLast = {
        options: JSON.parse(InjectedObject.getOptionsJson()),
        data: JSON.parse(InjectedObject.getDataJson())
    };
    chartRender();
}

window.onresize = function () {
    if (chartLast) {
        chartRender();
    }
};

var CHART_DATE = /^Date\((\d+),(\d+),(\d+)(?:,(\d+),(\d+))?\)$/;

// Numeric value of a cell: numbers as they are, dates as milliseconds, times of day as seconds.
function chartNumber(cell) {
    if (!cell || cell.v === null || cell.v === undefined) return null;
    var v = cell.v;
    if (v instanceof Array) return v[0] * 3600 + v[1] * 60 + (v[2] || 0);
    if (typeof v === 'string') {
        var m = CHART_DATE.exec(v);
        if (m) return new Date(+m[1], +m[2], +m[3], +(m[4] || 0), +(m[5] || 0)).getTime();
        var n = parseFloat(v);
        return isFinite(n) ? n : null;
    }
    return typeof v === 'number' && isFinite(v) ? v : null;
}

function chartPad(n) {
    return (n < 10 ? '0' : '') + n;
}

function chartFormatNumber(n) {
    if (n === null || n === undefined) return '';
    return Math.abs(n) >= 1000 || n % 1 === 0 ? String(Math.round(n * 100) / 100) : String(Math.round(n * 1000) / 1000);
}

// Display text of a cell: its "f" text when given, otherwise the value in plain form.
function chartText(cell) {
    if (!cell) return '';
    if (cell.f !== undefined && cell.f !== null) return String(cell.f);
    var v = cell.v;
    if (v === null || v === undefined) return '';
    if (v instanceof Array) return v[0] + ':' + chartPad(v[1]);
    if (typeof v === 'string') {
        var m = CHART_DATE.exec(v);
        if (m) {
            var d = m[1] + '-' + chartPad(+m[2] + 1) + '-' + chartPad(+m[3]);
            return m[4] !== undefined ? d + ' ' + chartPad(+m[4]) + ':' + chartPad(+m[5]) : d;
        }
        return v;
    }
    if (typeof v === 'number') return chartFormatNumber(v);
    return String(v);
}

// Round axis ticks covering min..max.
function chartTicks(min, max) {
    if (min === max) {
        max = min + 1;
    }
    var raw = (max - min) / 5;
    var mag = Math.pow(10, Math.floor(Math.log(raw) / Math.LN10));
    var step = [1, 2, 5, 10].map(function (f) { return f * mag; }).filter(function (s) { return s >= raw; })[0];
    var ticks = [];
    for (var t = Math.floor(min / step) * step; t <= max + step * 1e-9; t += step) {
        ticks.push(Math.round(t / step) * step);
    }
    if (ticks[ticks.length - 1] < max) ticks.push(ticks[ticks.length - 1] + step);
    return ticks;
}

function chartRender() {
    var kind = window.CHART_KIND;
    var options = chartLast.options;
    var cols = chartLast.data.cols || [];
    var rows = chartLast.data.rows || [];
    var canvas = document.getElementById('chart');
    var width = document.documentElement.clientWidth || 400;
    var height = options.height > 0 ? options.height : (window.innerHeight || 300);
    canvas.width = width;
    canvas.height = height;
    var ctx = canvas.getContext('2d');
    ctx.clearRect(0, 0, width, height);
    ctx.font = '12px sans-serif';
    ctx.textBaseline = 'middle';

    // legend entries: the slices of a pie, the series columns otherwise
    var entries = kind === 'pie' ? rows.map(function (r) { return chartText(r.c[0]); })
                                 : cols.slice(1).map(function (c) { return c.label; });
    var legend = options.legend;
    var position = legend === 'none' ? 'none' : (legend && legend.position) || 'right';
    var area = {x: 0, y: 0, w: width, h: height};
    if (position !== 'none' && entries.length > 0) {
        area = chartDrawLegend(ctx, entries, position, area);
    }

    if (kind === 'pie') {
        chartDrawPie(ctx, rows, options, area);
    } else {
        chartDrawAxes(ctx, kind, cols, rows, options, area);
    }
}

function chartDrawLegend(ctx, entries, position, area) {
    var i, x, y;
    if (position === 'right' || position === 'left') {
        var w = Math.min(170, Math.round(area.w * 0.35));
        x = position === 'right' ? area.x + area.w - w + 8 : area.x + 8;
        y = area.y + 16;
        for (i = 0; i < entries.length && y < area.y + area.h - 8; i++, y += 18) {
            ctx.fillStyle = CHART_COLORS[i % CHART_COLORS.length];
            ctx.fillRect(x, y - 5, 10, 10);
            ctx.fillStyle = '#222';
            ctx.fillText(entries[i], x + 14, y, w - 26);
        }
        return {x: position === 'left' ? area.x + w : area.x, y: area.y, w: area.w - w, h: area.h};
    }
    x = area.x + 8;
    y = position === 'top' ? area.y + 12 : area.y + area.h - 12;
    for (i = 0; i < entries.length; i++) {
        var tw = Math.min(ctx.measureText(entries[i]).width, 140);
        if (x + tw + 20 > area.x + area.w) break;
        ctx.fillStyle = CHART_COLORS[i % CHART_COLORS.length];
        ctx.fillRect(x, y - 5, 10, 10);
        ctx.fillStyle = '#222';
        ctx.fillText(entries[i], x + 14, y, 140);
        x += tw + 30;
    }
    return {x: area.x, y: position === 'top' ? area.y + 24 : area.y, w: area.w, h: area.h - 24};
}

function chartDrawPie(ctx, rows, options, area) {
    var values = rows.map(function (r) { var n = chartNumber(r.c[1]); return n !== null && n > 0 ? n : 0; });
    var total = values.reduce(function (a, b) { return a + b; }, 0);
    if (total <= 0) return;
    var cx = area.x + area.w / 2, cy = area.y + area.h / 2;
    var radius = Math.max(10, Math.min(area.w, area.h) / 2 - 12);
    var sliceText = options.pieSliceText || 'percentage';
    var angle = -Math.PI / 2;
    ctx.textAlign = 'center';
    for (var i = 0; i < rows.length; i++) {
        if (values[i] <= 0) continue;
        var sweep = values[i] / total * Math.PI * 2;
        ctx.beginPath();
        ctx.moveTo(cx, cy);
        ctx.arc(cx, cy, radius, angle, angle + sweep);
        ctx.closePath();
        ctx.fillStyle = CHART_COLORS[i % CHART_COLORS.length];
        ctx.fill();
        ctx.strokeStyle = '#fff';
        ctx.lineWidth = 1;
        ctx.stroke();
        var text = sliceText === 'value' ? chartText(rows[i].c[1])
                 : sliceText === 'label' ? chartText(rows[i].c[0])
                 : sliceText === 'none' ? '' : (Math.round(values[i] / total * 1000) / 10) + '%';
        if (text && sweep > 0.25) {
            var mid = angle + sweep / 2;
            ctx.fillStyle = '#fff';
            ctx.fillText(text, cx + Math.cos(mid) * radius * 0.65, cy + Math.sin(mid) * radius * 0.65);
        }
        angle += sweep;
    }
    ctx.textAlign = 'left';
}

function chartDrawAxes(ctx, kind, cols, rows, options, area) {
    var horizontal = kind === 'bar';
    var catAxis = (horizontal ? options.vAxis : options.hAxis) || {};
    var valAxis = (horizontal ? options.hAxis : options.vAxis) || {};
    var series = cols.length - 1;
    var stacked = options.isStacked === true && (kind === 'bar' || kind === 'columns');
    // lines, areas and scatter points place non-text categories by value; bars and columns evenly
    var continuous = (kind === 'lines' || kind === 'area' || kind === 'scatter') && cols.length > 0 && cols[0].type !== 'string';

    var min = 0, max = 0, r, s, n;
    for (r = 0; r < rows.length; r++) {
        var pos = 0, neg = 0;
        for (s = 1; s <= series; s++) {
            n = chartNumber(rows[r].c[s]);
            if (n === null) continue;
            if (stacked) {
                if (n >= 0) pos += n; else neg += n;
            } else {
                min = Math.min(min, n);
                max = Math.max(max, n);
            }
        }
        if (stacked) {
            min = Math.min(min, neg);
            max = Math.max(max, pos);
        }
    }
    if (kind === 'scatter' || kind === 'lines' || kind === 'area') {
        // the value axis need not start at zero for points and lines
        var first = true;
        for (r = 0; r < rows.length; r++) {
            for (s = 1; s <= series; s++) {
                n = chartNumber(rows[r].c[s]);
                if (n === null) continue;
                if (first) { min = max = n; first = false; }
                min = Math.min(min, n);
                max = Math.max(max, n);
            }
        }
        if (kind === 'area') min = Math.min(min, 0);
    }
    var ticks = chartTicks(min, max);
    min = ticks[0];
    max = ticks[ticks.length - 1];

    var xMin = 0, xMax = 1;
    if (continuous) {
        var xs = rows.map(function (row) { return chartNumber(row.c[0]); }).filter(function (x) { return x !== null; });
        if (xs.length > 0) {
            xMin = Math.min.apply(null, xs);
            xMax = Math.max.apply(null, xs);
        }
        if (xMin === xMax) { xMin -= 1; xMax += 1; }
    }

    var slanted = catAxis.slantedText === true;
    var left = area.x + (horizontal ? 90 : 50) + (valAxis.title && !horizontal ? 16 : 0) + (catAxis.title && horizontal ? 16 : 0);
    var bottom = 26 + (slanted && !horizontal ? 40 : 0) + ((horizontal ? valAxis.title : catAxis.title) ? 18 : 0);
    var plot = {x: left, y: area.y + 10, w: Math.max(20, area.x + area.w - left - 14), h: Math.max(20, area.h - bottom - 10)};

    // value scale and gridlines
    function valuePos(v) {
        return horizontal ? plot.x + (v - min) / (max - min) * plot.w : plot.y + plot.h - (v - min) / (max - min) * plot.h;
    }
    ctx.strokeStyle = '#ddd';
    ctx.fillStyle = '#555';
    ctx.lineWidth = 1;
    ticks.forEach(function (t) {
        var p = Math.round(valuePos(t)) + 0.5;
        ctx.beginPath();
        if (horizontal) {
            ctx.moveTo(p, plot.y); ctx.lineTo(p, plot.y + plot.h);
        } else {
            ctx.moveTo(plot.x, p); ctx.lineTo(plot.x + plot.w, p);
        }
        ctx.stroke();
        ctx.textAlign = horizontal ? 'center' : 'right';
        if (horizontal) ctx.fillText(chartFormatNumber(t), p, plot.y + plot.h + 12);
        else ctx.fillText(chartFormatNumber(t), plot.x - 6, p);
    });
    ctx.strokeStyle = '#888';
    ctx.beginPath();
    ctx.moveTo(plot.x + 0.5, plot.y);
    ctx.lineTo(plot.x + 0.5, plot.y + plot.h + 0.5);
    ctx.lineTo(plot.x + plot.w, plot.y + plot.h + 0.5);
    ctx.stroke();

    // category positions
    var band = (horizontal ? plot.h : plot.w) / Math.max(1, rows.length);
    function categoryPos(r) {
        if (continuous) {
            var x = chartNumber(rows[r].c[0]);
            return x === null ? null : plot.x + (x - xMin) / (xMax - xMin) * plot.w;
        }
        return horizontal ? plot.y + band * (r + 0.5) : plot.x + band * (r + 0.5);
    }

    // category labels
    ctx.fillStyle = '#555';
    var labelEvery = Math.max(1, Math.ceil(rows.length / Math.max(1, Math.floor((horizontal ? plot.h / 16 : plot.w / (slanted ? 18 : 70))))));
    if (continuous) {
        chartTicks(xMin, xMax).forEach(function (t) {
            if (t < xMin || t > xMax) return;
            var x = plot.x + (t - xMin) / (xMax - xMin) * plot.w;
            var cell = {v: t};
            if (cols[0].type === 'date' || cols[0].type === 'datetime') {
                var d = new Date(t);
                cell = {v: 'Date(' + d.getFullYear() + ',' + d.getMonth() + ',' + d.getDate() + ')'};
            } else if (cols[0].type === 'timeofday') {
                cell = {v: [Math.floor(t / 3600), Math.floor(t % 3600 / 60)]};
            }
            chartCategoryLabel(ctx, chartText(cell), x, plot.y + plot.h + 12, slanted);
        });
    } else {
        for (r = 0; r < rows.length; r += labelEvery) {
            var text = chartText(rows[r].c[0]);
            if (horizontal) {
                ctx.textAlign = 'right';
                ctx.fillText(text, plot.x - 6, categoryPos(r), left - area.x - 10);
            } else {
                chartCategoryLabel(ctx, text, categoryPos(r), plot.y + plot.h + 12, slanted, band * labelEvery);
            }
        }
    }

    // axis titles
    ctx.fillStyle = '#333';
    ctx.textAlign = 'center';
    var hTitle = horizontal ? valAxis.title : catAxis.title;
    var vTitle = horizontal ? catAxis.title : valAxis.title;
    if (hTitle) ctx.fillText(hTitle, plot.x + plot.w / 2, area.y + area.h - 9);
    if (vTitle) {
        ctx.save();
        ctx.translate(area.x + 9, plot.y + plot.h / 2);
        ctx.rotate(-Math.PI / 2);
        ctx.fillText(vTitle, 0, 0);
        ctx.restore();
    }
    ctx.textAlign = 'left';

    if (kind === 'bar' || kind === 'columns') {
        chartDrawBars(ctx, rows, series, stacked, horizontal, band, categoryPos, valuePos, min);
    } else {
        chartDrawLines(ctx, kind, rows, series, options, categoryPos, valuePos, min);
    }
}

function chartCategoryLabel(ctx, text, x, y, slanted, maxWidth) {
    if (slanted) {
        ctx.save();
        ctx.translate(x, y - 6);
        ctx.rotate(-Math.PI / 4);
        ctx.textAlign = 'right';
        ctx.fillText(text, 0, 0, 80);
        ctx.restore();
    } else {
        ctx.textAlign = 'center';
        ctx.fillText(text, x, y, maxWidth || 100);
    }
}

function chartDrawBars(ctx, rows, series, stacked, horizontal, band, categoryPos, valuePos, min) {
    var zero = valuePos(Math.max(0, min));
    var groupWidth = band * 0.7;
    var barWidth = stacked ? groupWidth : groupWidth / Math.max(1, series);
    for (var r = 0; r < rows.length; r++) {
        var center = categoryPos(r);
        var pos = 0, neg = 0;
        for (var s = 1; s <= series; s++) {
            var n = chartNumber(rows[r].c[s]);
            if (n === null) continue;
            var from = 0, to = n;
            if (stacked) {
                if (n >= 0) { from = pos; pos += n; to = pos; } else { from = neg; neg += n; to = neg; }
            }
            var a = stacked ? valuePos(from) : zero, b = valuePos(to);
            var offset = stacked ? -groupWidth / 2 : -groupWidth / 2 + barWidth * (s - 1);
            ctx.fillStyle = CHART_COLORS[(s - 1) % CHART_COLORS.length];
            if (horizontal) {
                ctx.fillRect(Math.min(a, b), center + offset, Math.abs(b - a), barWidth - 1);
            } else {
                ctx.fillRect(center + offset, Math.min(a, b), barWidth - 1, Math.abs(b - a));
            }
        }
    }
}

function chartDrawLines(ctx, kind, rows, series, options, categoryPos, valuePos, min) {
    var lineWidth = options.lineWidth !== undefined ? options.lineWidth : 2;
    var pointSize = options.pointSize !== undefined ? options.pointSize : (kind === 'scatter' ? 7 : 0);
    var smooth = options.curveType === 'function';
    var base = valuePos(Math.max(0, min));
    for (var s = 1; s <= series; s++) {
        var color = CHART_COLORS[(s - 1) % CHART_COLORS.length];
        // runs of connected points; a missing value starts a new run unless nulls are interpolated
        var runs = [[]];
        for (var r = 0; r < rows.length; r++) {
            var x = categoryPos(r), n = chartNumber(rows[r].c[s]);
            if (x === null || n === null) {
                if (!options.interpolateNulls && runs[runs.length - 1].length > 0) runs.push([]);
                continue;
            }
            runs[runs.length - 1].push([x, valuePos(n)]);
        }
        runs.forEach(function (run) {
            if (run.length === 0) return;
            if (kind !== 'scatter' && lineWidth > 0) {
                ctx.beginPath();
                ctx.moveTo(run[0][0], run[0][1]);
                for (var i = 1; i < run.length; i++) {
                    if (smooth) {
                        var mx = (run[i - 1][0] + run[i][0]) / 2, my = (run[i - 1][1] + run[i][1]) / 2;
                        ctx.quadraticCurveTo(run[i - 1][0], run[i - 1][1], mx, my);
                        if (i === run.length - 1) ctx.lineTo(run[i][0], run[i][1]);
                    } else {
                        ctx.lineTo(run[i][0], run[i][1]);
                    }
                }
                if (kind === 'area') {
                    ctx.save();
                    ctx.lineTo(run[run.length - 1][0], base);
                    ctx.lineTo(run[0][0], base);
                    ctx.closePath();
                    ctx.globalAlpha = 0.3;
                    ctx.fillStyle = color;
                    ctx.fill();
                    ctx.restore();
                    // outline again without the closing edge
                    ctx.beginPath();
                    ctx.moveTo(run[0][0], run[0][1]);
                    for (var j = 1; j < run.length; j++) ctx.lineTo(run[j][0], run[j][1]);
                }
                ctx.strokeStyle = color;
                ctx.lineWidth = lineWidth;
                ctx.stroke();
            }
            if (pointSize > 0) {
                ctx.fillStyle = color;
                run.forEach(function (p) {
                    ctx.beginPath();
                    ctx.arc(p[0], p[1], pointSize / 2, 0, Math.PI * 2);
                    ctx.fill();
                });
            }
        });
    }
}
