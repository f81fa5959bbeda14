#!/usr/bin/env bash
# Starts the client from target/runtime (build it first: mvn -q package).
#   bin/client.sh [--example] [--tests] [-Dname=value ...] [-b] [-c] [file.isx]
# -D options (isxc.hostname, isxc.port, isxc.username, isxc.password, isxc.timezone) become system
# properties, the other arguments the client's own (-b: no version check, -c: no copy of the
# previous version's preferences, a .isx file naming the server). --example adds the example
# bundle and the bundle it unloads; --tests adds the test fragment and runs its harness.
# The workspace is $ISXC_WORKSPACE_PARENT/<client version> (default parent ~/.isxc-client).
root=$(cd "$(dirname "$0")/.." && pwd)
rt=$root/target/runtime
version=$(sed -n 's/^1=//p' "$root/src/main/resources/about.mappings")
props=() args=() extra= name=configuration app=()
for a in "$@"; do
	case $a in
		--example) extra+=com.obmenix.isxc.client.example,com.obmenix.isxc.client.example.unload, name+=-example ;;
		--tests) extra+=com.obmenix.isxc.client.tests, name+=-tests
			app=(-application com.obmenix.isxc.client.testapplication) ;;
		-D*) props+=("$a") ;;
		*) args+=("$a") ;;
	esac
done
config=$rt/$name
if [ "$name" != configuration ]; then
	mkdir -p "$config"
	sed "s/^osgi.bundles=/osgi.bundles=$extra/" "$rt/configuration/config.ini" > "$config/config.ini"
fi
exec java -Dosgi.noShutdown=false --add-opens java.base/java.net=ALL-UNNAMED "${props[@]}" \
	-cp "$rt/plugins/org.eclipse.osgi_3.5.0.v20090520.jar" org.eclipse.core.runtime.adaptor.EclipseStarter \
	-clean -configuration "file:$config/" -data "${ISXC_WORKSPACE_PARENT:-$HOME/.isxc-client}/$version" \
	-consoleLog -product com.obmenix.isxc.client.product "${app[@]}" "${args[@]}"
